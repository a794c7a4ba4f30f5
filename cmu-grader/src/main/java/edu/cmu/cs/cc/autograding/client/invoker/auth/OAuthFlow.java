/*
 * Lists the OAuth grant flows as enum constants.
 */
package edu.cmu.cs.cc.autograding.client.invoker.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
