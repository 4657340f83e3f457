/*
 * Anonymous REST endpoints that return encrypted strings for use as HTTP request headers.
 * encodeHeader encrypts a posted header as is; encodeAuth builds a Basic authorization value from
 * login and password and encrypts that, returning the ciphertext as plain text.
 */
package com.norvonex.confluence.plugin.tablefilter.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.confluence.plugin.tablefilter.manager.Encrypter;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

@AnonymousAllowed
@Path("csv")
public class CSVRest {

    private Encrypter encrypter;

    public CSVRest(Encrypter encrypter) {
        this.encrypter = encrypter;
    }

    @POST
    @Path("encode/header")
    @XsrfProtectionExcluded
    @Produces(MediaType.TEXT_PLAIN)
    public Response encodeHeader(@FormParam("header") String header) throws Exception {
        return Response.ok(encrypter.encrypt(header)).build();
    }

    @POST
    @Path("encode/auth")
    @XsrfProtectionExcluded
    @Produces(MediaType.TEXT_PLAIN)
    public Response encodeAuth(@FormParam("login") String login,
                               @FormParam("password") String password) throws Exception {
        // A missing login or password is concatenated as the text null.
        String auth = login + ":" + password;
        // Encodes login:password in ISO-8859-1 and Base64, e.g. a:b becomes Basic YTpi.
        String authHeader = "Basic " + Base64.encodeBase64String(auth.getBytes(StandardCharsets.ISO_8859_1));
        return Response.ok(encrypter.encrypt(authHeader)).build();
    }
}
