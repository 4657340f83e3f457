/*
 * Sends the user straight to the external Getting Started documentation.
 */
package com.norvonex.confluence.evernote.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;

public class GettingStartedAction extends ConfluenceActionSupport {

    public String doDefault() throws IOException {

        ServletActionContext.getResponse().sendRedirect(
                "https://docs.vendor.example/display/public/Evernote/Getting+Started?from=UPM_Getting_Started");

        // The redirect has already been written to the response by this point.
        return SUCCESS;
    }


}
