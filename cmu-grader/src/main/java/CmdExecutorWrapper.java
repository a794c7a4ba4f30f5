import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.util.CmdExecutor;

/**
 * The grader's own command executor, run in the submission folder.
 */
public class CmdExecutorWrapper extends CmdExecutor implements ICmdExecutor {
    /**
     * Lets Task2GradeStrategy take this executor or any other ICmdExecutor.
     */
    public CmdExecutorWrapper(Config config, GradeWriter gradeWriter) {
        super(config, gradeWriter);
    }
}
