/*
 * This runtime annotation goes on a method; its presence makes the audit aspect wrap that method's
 * call and record the outcome.
 */
package com.qualadex.onesait.audit.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Lazy;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Lazy
public @interface AuditEvent {
    String component() default "";
    String service() default "";
}
