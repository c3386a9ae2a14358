/*
 * Registers the injected AppInterceptor with Spring MVC without any path pattern, so it applies to
 * every request the dispatcher handles.
 */
package com.velremex.configuration;

import com.velremex.interceptor.AppInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class AppConfigAdapter implements WebMvcConfigurer {

    @Autowired
    AppInterceptor appInterceptor;

    /**
     * The interceptor is field-injected, so it is already set when Spring calls this during MVC
     * setup.
     */
    public void addInterceptors(InterceptorRegistry registry) {


        registry.addInterceptor(appInterceptor);

    }
}
