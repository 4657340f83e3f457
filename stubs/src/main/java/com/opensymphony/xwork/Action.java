// Stand-in for XWork: an action of the web front.
package com.opensymphony.xwork;

public interface Action {
    String SUCCESS = "success";
    String ERROR = "error";
    String INPUT = "input";
    String LOGIN = "login";
    String NONE = "none";

    String execute() throws Exception;
}
