-- STAND-IN of the course database `employees`, which can't be had here: not the real data set,
-- only the tables and row counts that Task2Grader and Task3Grader query, with generated rows.
-- Load it into MariaDB (Debian's mariadb-server): mysql < stubs/employees.sql
DROP DATABASE IF EXISTS employees;
CREATE DATABASE employees;
USE employees;

-- Task 2: 489903 rows
CREATE TABLE employees (
    emp_no     INT         NOT NULL,
    first_name VARCHAR(14) NOT NULL,
    last_name  VARCHAR(16) NOT NULL,
    hire_date  DATE        NOT NULL,
    PRIMARY KEY (emp_no)
);
INSERT INTO employees
SELECT seq, CONCAT('First', seq % 1000), CONCAT('Last', seq % 97), DATE '1985-01-01' + INTERVAL seq % 5000 DAY
FROM seq_1_to_489903;

-- Task 3: 331603 rows in dept_emp, one salary for each of them
CREATE TABLE dept_emp (
    emp_no    INT     NOT NULL,
    dept_no   CHAR(4) NOT NULL,
    from_date DATE    NOT NULL,
    PRIMARY KEY (emp_no, dept_no)
);
INSERT INTO dept_emp
SELECT seq, CONCAT('d00', 1 + seq % 9), DATE '1985-01-01' + INTERVAL seq % 5000 DAY
FROM seq_1_to_331603;

CREATE TABLE salaries (
    emp_no    INT  NOT NULL,
    salary    INT  NOT NULL,
    from_date DATE NOT NULL,
    PRIMARY KEY (emp_no, from_date)
);
INSERT INTO salaries
SELECT seq, 40000 + (seq * 7919) % 120000, DATE '1985-01-01' + INTERVAL seq % 5000 DAY
FROM seq_1_to_331603;
