/*
 * Declares the audit beans, all lazy. The configuration is read from application-audit.yaml on the
 * classpath with Jackson's YAML mapper, and the aspect and its three helper services are built
 * with plain constructors. No AuditLogHandler is created here, so the context has to provide that
 * bean itself.
 */
package com.qualadex.onesait.audit.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.qualadex.onesait.audit.AuditAspect;
import com.qualadex.onesait.audit.handler.AuditLogHandler;
import com.qualadex.onesait.audit.utils.MainNodeService;
import com.qualadex.onesait.audit.utils.OtherNodeService;
import com.qualadex.onesait.audit.utils.SourceServices;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
public class AuditConfigLoader {

    @Bean
    @Lazy
    public AuditEventConfiguration auditEventConfiguration() {
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("application-audit.yaml")) {
            // getResourceAsStream returns null for an absent file instead of throwing.
            if (inputStream == null) {
                throw new RuntimeException("application-audit.yaml not found in classpath");
            }
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            return mapper.readValue(inputStream, AuditEventConfiguration.class);

        } catch (IOException e) {
            // Parse and mapping failures become an unchecked exception, so creating the bean
            // fails.
            throw new RuntimeException("Failed to load audit YAML config", e);
        }
    }

    @Bean
    @Lazy
    public AuditAspect auditAspect(@Lazy AuditEventConfiguration config, @Lazy AuditLogHandler handler) {
        return new AuditAspect(config, handler);
    }
    
    @Bean
    @Lazy
    public SourceServices sourceServices() {
        return new SourceServices();
    }
    
    @Bean
    @Lazy
    public MainNodeService mainNodeService() {
        return new MainNodeService();
    }
    
    @Bean
    @Lazy
    public OtherNodeService otherNodeService() {
        return new OtherNodeService();
    }
}
