package eps.focuspro.rest;

import com.atlassian.confluence.rest.api.exception.ServiceExceptionMapper;

import javax.ws.rs.ext.Provider;

@Provider
public class ExceptionMapper extends ServiceExceptionMapper {
    // Intentionally empty; the class only needs to exist with the @Provider annotation
    @Override
    protected void _annotateThisClassWithProvider() {

    }
}
