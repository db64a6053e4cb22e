/*
 * Supplies Couchbase-backed MapSession objects to Spring MVC handlers, both as annotated method
 * parameters and as annotated fields on the handler bean. It also writes flagged sessions back to
 * the bucket after the request ends. preHandle and resolveArgument both go through session(),
 * which caches the session in a request attribute. afterCompletion later reads the write-flag
 * attribute that session() may have set and upserts that session.
 */
package com.zenlavo.couchbase.session;

import com.couchbase.client.java.*;
import com.couchbase.client.java.document.*;
import java.lang.reflect.*;
import javax.servlet.http.*;
import org.springframework.core.*;
import org.springframework.session.*;
import org.springframework.web.bind.support.*;
import org.springframework.web.context.request.*;
import org.springframework.web.method.*;
import org.springframework.web.method.support.*;
import org.springframework.web.servlet.*;
import org.springframework.web.util.*;

/** Injects {@link CouchbaseSession} sessions and writes them back. */
public class CouchbaseSessionResolver implements HandlerMethodArgumentResolver, HandlerInterceptor {
    /**
     * Used both as the cookie name and as the request-attribute key that caches the resolved
     * session for the current request.
     */
    private static final String COOKIE = "CBSESSION";
    /**
     * Request attribute naming the session that afterCompletion saves; session() only sets it when
     * the annotation's write() is true.
     */
    private static final String WRITE = "CBSESSION.write";
    private final Bucket bucket;

    public CouchbaseSessionResolver(Bucket bucket) {
        this.bucket = bucket;
    }

    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(CouchbaseSession.class);
    }

    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        return session(parameter.getParameterAnnotation(CouchbaseSession.class),
                (HttpServletRequest) webRequest.getNativeRequest(), (HttpServletResponse) webRequest.getNativeResponse());
    }

    /**
     * Only fields declared directly on the handler's class are scanned, not inherited ones. It
     * always returns true, so handling continues.
     */
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (handler instanceof HandlerMethod) {
            HandlerMethod method = (HandlerMethod) handler;
            for (Field field : method.getBeanType().getDeclaredFields()) {
                if (field.isAnnotationPresent(CouchbaseSession.class)) {
                    field.setAccessible(true);
                    field.set(method.getBean(), session(field.getAnnotation(CouchbaseSession.class), request, response));
                }
            }
        }
        return true;
    }

    /**
     * Stores the flagged session under its own id, which is the value the cookie carries, so a
     * later request can load it.
     */
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        MapSession session = (MapSession) request.getAttribute(WRITE);
        if (session != null) {
            bucket.upsert(SerializableDocument.create(session.getId(), session));
        }
    }

    private MapSession session(CouchbaseSession annotation, HttpServletRequest request, HttpServletResponse response) {
        MapSession session = (MapSession) request.getAttribute(COOKIE);
        if (session == null) {
            // A missing cookie, a missing document or a failed cast all throw here and are
            // swallowed, leaving session null.
            try {
                session = (MapSession) bucket.get(WebUtils.getCookie(request, COOKIE).getValue(),
                        SerializableDocument.class).content();
            } catch (Exception e) {
            }
        }
        if (session == null && annotation.create()) {
            session = new MapSession();
            // The new id only becomes loadable on later requests if the session is also flagged
            // for writing.
            response.addHeader("Set-Cookie", COOKIE + "=" + session.getId() + "; Path=/");
        }
        // Caching here gives every later injection in this request the same instance.
        request.setAttribute(COOKIE, session);
        if (annotation.write()) {
            request.setAttribute(WRITE, session);
        }
        return session;
    }
}
