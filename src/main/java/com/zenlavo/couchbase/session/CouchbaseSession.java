package com.zenlavo.couchbase.session;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to inject the current session. You can inject it in the parameter list or a field
 * in your controller. <br/><br/>
 * You can specify if you want to create a session or not. By default new session is created
 * if not present. <br/><br/>
 * For example, if you know in your controller action logged in user is accessed frequently,
 * you can make it part of session. Like
 * <pre>
 * {@code @RequestMapping(value = "/products/list", method = RequestMethod.GET)}
 * public String getProducts(ModelMap model, {@code @CouchbaseSession} Session session) {
 * 	// Read attribute from session
 * 	User user = (User) session.getAttribute(LOGGED_USER); 
 * }
 * </pre>
 * 
 * In above example, it will create a session if there is no session in cookie. Otherwise use
 * <pre>
 * {@code @RequestMapping(value = "/products/list", method = RequestMethod.GET)}
 * public String getProducts(ModelMap model, {@code @CouchbaseSession(create = false)} Session session) {
 * 	// Read attribute from session
 * 	User user = (User) session.getAttribute(LOGGED_USER); 
 * }
 * </pre>
 * and the session will be available only when one was already created. In this case failure to read
 * session will result in session attribute as null.
 * <br/><br/>
 * 
 * Use write=true when you want to perform write back to couchbase after processing the handler method.
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CouchbaseSession {
    // Whether a session is created when none is present. It defaults to true, so a handler that
    // must only see an existing session has to set it to false, and then the injected session can
    // be null when there is none or it cannot be read, so check it before use.
    boolean create() default true;
    
    /**
     * If true, the session is written back after the handler method is executed.
     * @return whether the session is written back
     */
    boolean write() default false;
}
