/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.rest.api.exception;

import com.atlassian.confluence.api.service.exceptions.ServiceException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public abstract class ServiceExceptionMapper implements ExceptionMapper<ServiceException> {
    protected abstract void _annotateThisClassWithProvider();

    @Override
    public Response toResponse(ServiceException exception) {
        return Response.status(Response.Status.BAD_REQUEST).entity(exception.getMessage()).build();
    }
}
