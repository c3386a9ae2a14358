/*
 * Spring MVC interceptor that stops request handling while the license is not enabled. Requests
 * whose URI contains /license/store are let through, so a license can still be stored when none is
 * active.
 */
package com.velremex.interceptor;

import com.velremex.log.Log;
import com.velremex.service.LicenseService;
import com.velremex.util.AppStateException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class AppInterceptor extends HandlerInterceptorAdapter {

    private static final Log log = Log.getLogger(AppInterceptor.class);

    private static final String LICENSE_STORE_ENDPOINT = "/license/store";

    @Autowired
    LicenseService licenseService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // The license check runs for every URI that does not contain /license/store. For example,
        // /search with no enabled license throws, while /api/license/store passes.
        if (isRequestWhiteListed(request) && !licenseService.isLicenseEnabled()) {
            throw new AppStateException("Provided License is not valid");
        }

        return true;
    }

    private boolean isRequestWhiteListed(HttpServletRequest request){

        String requestURI = request.getRequestURI();

        return !requestURI.contains(LICENSE_STORE_ENDPOINT);

    }

}
