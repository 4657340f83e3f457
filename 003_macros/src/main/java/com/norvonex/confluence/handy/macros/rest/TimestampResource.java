/*
 * Answers GET with the server's current time in milliseconds since the Unix epoch as a JSON
 * number, open to anonymous site access.
 */
package com.norvonex.confluence.handy.macros.rest;

import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/timestamp")
@AnonymousSiteAccess
public class TimestampResource {

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTimestamp() {
        return Response.ok(System.currentTimeMillis()).build();
    }

}
