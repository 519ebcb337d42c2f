/*
 * Sends push notifications through an Azure Notification Hub, registers devices for them, and
 * keeps a record of each notification in a repository. sendNotification gives each request a fresh
 * id. If the request has a cron expression, it stores the record as PENDING and hands it to the
 * scheduler; otherwise it delivers at once through sendScheduledNotification. That method builds
 * template variables from the title, the message and the flattened multilanguage fields, then
 * stores the result as DELIVERED or FAILED. Devices register through the installation-based
 * updateRegistration or the deprecated registration-based path. Both use default bodies whose
 * $(title) and $(message) placeholders match the variable names the send path fills.
 */
package com.qualadex.onesait.notification.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.notification.converter.NativeDeviceNotificationConverter;
import com.qualadex.onesait.notification.dto.NativeDeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.PaginatedNativeDeviceNotificationResponse;
import com.qualadex.onesait.notification.dto.RegistrationDTO;
import com.qualadex.onesait.notification.exception.RestException;
import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.dto.CountResult;
import com.qualadex.onesait.notification.repositories.mongodb.NativeDeviceNotificationRepository;
import com.qualadex.onesait.notification.services.NativeDeviceNotificationService;
import com.qualadex.onesait.notification.services.NotificationSchedulerService;
import com.windowsazure.messaging.AppleRegistration;
import com.windowsazure.messaging.AppleTemplateRegistration;
import com.windowsazure.messaging.FcmV1Registration;
import com.windowsazure.messaging.FcmV1TemplateRegistration;
import com.windowsazure.messaging.Installation;
import com.windowsazure.messaging.InstallationTemplate;
import com.windowsazure.messaging.Notification;
import com.windowsazure.messaging.NotificationHub;
import com.windowsazure.messaging.NotificationHubsException;
import com.windowsazure.messaging.NotificationOutcome;
import com.windowsazure.messaging.NotificationPlatform;
import com.windowsazure.messaging.Registration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class NativeDeviceNotificationServiceImpl implements NativeDeviceNotificationService {

    @Autowired
    private NotificationHub notificationHub;

    @Autowired
    private NativeDeviceNotificationRepository nativeDeviceNotificationRepository;

    @Autowired
    private NotificationSchedulerService notificationSchedulerService;

    /**
     * Used only to turn the multilanguage object into a JSON tree so flattenJson can walk it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    /**
     * Default iOS body, used when a registration supplies no template. The hub fills $(title) and
     * $(message) from the "title" and "message" keys put into the variable map in
     * sendScheduledNotification.
     */
    private static final String DEFAULT_TEMPLATE_IOS = "{\n"
                + "  \"aps\": {\n"
                + "    \"alert\": {\n"
                + "      \"title\": \"$(title)\",\n"
                + "      \"body\": \"$(message)\",\n"
                + "      \"sound\": \"chime.aiff\"\n"
                + "    }\n"
                + "  }\n"
                + "}\n";
    
    /**
     * Default body for FCM v1 (Android) registrations, with the same two placeholders as the iOS
     * template so one variable map serves both platforms.
     */
    private static final String DEFAULT_TEMPLATE_ANDROID = "{\n"
                + "  \"message\": {\n"
                + "    \"notification\": {\n"
                + "      \"title\": \"$(title)\",\n"
                + "      \"body\": \"$(message)\"\n"
                + "    }\n"
                + "  }\n"
                + "}";

    @Override
    public NativeDeviceNotificationDTO sendNotification(NativeDeviceNotificationDTO notificationDTO) {
        // The id is set before the branch, so both the scheduled record and an immediate send
        // carry it, and any client-supplied id is overwritten. The scheduler builds its job and
        // trigger names from this id, which is how deleteNotification finds them later.
        notificationDTO.setNotificationId(UUID.randomUUID().toString());
        if (StringUtils.hasText(notificationDTO.getCronExpression())) {
            notificationDTO.setState(NotificationDTO.State.PENDING);
            // The record is stored before scheduling, and the saved entity is what the scheduler
            // serialises into the job. If scheduling then throws, the PENDING record stays stored.
            NativeDeviceNotification n = nativeDeviceNotificationRepository.save(NativeDeviceNotificationConverter.INSTANCE.toEntity(notificationDTO));
            notificationSchedulerService.scheduleNotification(n);
            // No hub call is made here; the DTO goes back to the caller still PENDING.
            return notificationDTO;
        } else {
            return sendScheduledNotification(notificationDTO);
        }
    }

    @Override
    public NativeDeviceNotificationDTO sendScheduledNotification(NativeDeviceNotificationDTO notificationDTO) {
        Map<String, String> templateVars = new HashMap<>();
        templateVars.put("title", notificationDTO.getTitle());
        templateVars.put("message", notificationDTO.getMessage());
        // Nested keys are joined with "_", so {"es":{"title":"Hola"}} adds the variable
        // es_title=Hola for templates that use $(es_title). Because putAll runs after title and
        // message are put, a top-level multilanguage key named "title" or "message" replaces them.
        if(notificationDTO.getMultilanguage() != null && !notificationDTO.getMultilanguage().isEmpty()){
            Map<String, String> flattenedMap = new HashMap<>();
            flattenJson(MAPPER.valueToTree(notificationDTO.getMultilanguage()), "", flattenedMap);
            templateVars.putAll(flattenedMap);
        }
        // Set before the send so the success-path save stores DELIVERED, meaning the hub accepted
        // the call without an exception. The catch block switches it to FAILED.
        notificationDTO.setState(NotificationDTO.State.DELIVERED);
        try {
            NotificationOutcome notificationOutcome;
            // A tag expression takes precedence over the tag list. In the else branch getTags must
            // not be null, because isEmpty is called on it.
            if (StringUtils.hasText(notificationDTO.getTagExpression())){
                notificationOutcome = notificationHub.sendNotification(Notification.createTemplateNotification(templateVars), notificationDTO.getTagExpression());
            }else{
                if(notificationDTO.getTags().isEmpty()){
                    // Without a tag expression or tags, the template notification is sent with no
                    // tag filter.
                    notificationOutcome = notificationHub.sendNotification(Notification.createTemplateNotification(templateVars));
                }else{
                    notificationOutcome = notificationHub.sendNotification(Notification.createTemplateNotification(templateVars), notificationDTO.getTags());
                }
            }
            log.info("Notification sent. trackingId={}, notificationIdAzure={} ,notificationId={}", notificationOutcome.getTrackingId(), notificationOutcome.getNotificationId(), notificationDTO.getNotificationId());
            nativeDeviceNotificationRepository.save(NativeDeviceNotificationConverter.INSTANCE.toEntity(notificationDTO));
        } catch (Exception e) {
            log.error("Error sending notification {}", notificationDTO, e);
            notificationDTO.setState(NotificationDTO.State.FAILED);
            nativeDeviceNotificationRepository.save(NativeDeviceNotificationConverter.INSTANCE.toEntity(notificationDTO));
            throw new RestException("Error sending notification",500);
        }
        return notificationDTO;
    }

    
    /**
     * With a registration id, the existing hub registration is rebuilt as a template registration.
     * With no id, or an id the hub does not know, a new one is created under a hub-issued id that
     * replaces the DTO's id. Existing registrations that are neither Apple nor FCM v1 are left
     * untouched, and the DTO is returned as it came.
     */
    @Deprecated
    public RegistrationDTO updateRegistrationLegacy(RegistrationDTO registrationDTO) {
        try {
            if (StringUtils.hasText(registrationDTO.getRegistrationId())) {
                Registration registration = notificationHub.getRegistration(registrationDTO.getRegistrationId());
                if (registration == null) {
                    createRegistration(registrationDTO);
                } else {
                    if (registration instanceof AppleRegistration) {
                        AppleTemplateRegistration atr = new AppleTemplateRegistration();
                        // The Apple branch keeps the device token stored in the hub, so the DTO's
                        // deviceTokenId is ignored here. The FCM branch instead takes the token
                        // from the DTO.
                        atr.setDeviceToken(((AppleRegistration) registration).getDeviceToken());
                        atr.setRegistrationId(registrationDTO.getRegistrationId());
                        // Tags are set only when the list is non-empty, so an empty list leaves
                        // the new registration without tags; a null list throws.
                        if(!registrationDTO.getTags().isEmpty()){
                            atr.setTags(registrationDTO.getTags());
                        }
                        if(StringUtils.hasText(registrationDTO.getTemplate())){
                            atr.setBodyTemplate(registrationDTO.getTemplate());
                        } else {
                            // The default is written back into the DTO so the caller sees which
                            // template was applied.
                            registrationDTO.setTemplate(DEFAULT_TEMPLATE_IOS);
                            atr.setBodyTemplate(DEFAULT_TEMPLATE_IOS);
                        } 
                        notificationHub.updateRegistration(atr);
                    } else if (registration instanceof FcmV1Registration) {
                        FcmV1TemplateRegistration ftr = new FcmV1TemplateRegistration();
                        ftr.setFcmRegistrationId(registrationDTO.getDeviceTokenId());
                        ftr.setRegistrationId(registrationDTO.getRegistrationId());
                        if(!registrationDTO.getTags().isEmpty()){
                            ftr.setTags(registrationDTO.getTags());
                        }
                        if(StringUtils.hasText(registrationDTO.getTemplate())){
                            ftr.setBodyTemplate(registrationDTO.getTemplate());
                        } else{
                            registrationDTO.setTemplate(DEFAULT_TEMPLATE_ANDROID);
                            ftr.setBodyTemplate(DEFAULT_TEMPLATE_ANDROID);
                        } 
                        notificationHub.updateRegistration(ftr);
                    }
                }
            } else {
                createRegistration(registrationDTO);
            }
        } catch (NotificationHubsException e) {
            log.error("Error creating/updating registration {}", registrationDTO, e);
            throw new RestException(e.getMessage(), 400);
        }
        return registrationDTO;
    }

    /**
     * Installation-based path. The installation id is the DTO's registrationId when present,
     * otherwise a random UUID, and is returned in the DTO. Tags must be non-null because they are
     * copied into an array.
     */
    @Override
    public RegistrationDTO updateRegistration(RegistrationDTO registrationDTO) {
        try {
            Installation installation = new Installation(generateInstallationIdIfNeeded(registrationDTO),
                                                         registrationDTO.getTags().toArray(new String[0]) );
            // The id is written into the DTO before the platform check, so a rejected platform
            // still leaves the DTO carrying the chosen id.
            registrationDTO.setRegistrationId(installation.getInstallationId());
            installation.setPushChannel(registrationDTO.getDeviceTokenId());

            // A null or unknown platform falls to the else branch. That RestException is not a
            // NotificationHubsException, so it leaves the method as the 400 built here.
            if (registrationDTO.getPlatform() == RegistrationDTO.Platform.IOS) {
                installation.setPlatform(NotificationPlatform.Apns);
            } else if (registrationDTO.getPlatform() == RegistrationDTO.Platform.ANDROID) {
                installation.setPlatform(NotificationPlatform.FcmV1);
            } else {
                throw new RestException("Unsupported platform", 400);
            }

            InstallationTemplate template = new InstallationTemplate();
            template.setBody(StringUtils.hasText(registrationDTO.getTemplate()) ? registrationDTO.getTemplate()
                  : defaultTemplateFor(registrationDTO.getPlatform()));

            // The installation carries a single template under the name "default", holding either
            // the caller's body or the platform default.
            installation.addTemplate("default", template);
            notificationHub.createOrUpdateInstallation(installation);
        } catch (NotificationHubsException e) {
            log.error("Error creating/updating installation {}", registrationDTO, e);
            throw new RestException(e.getMessage(), 400);
        }
        return registrationDTO;
    }

    /**
     * Any non-IOS platform gets the Android body; updateRegistration calls this only after
     * rejecting everything except IOS and ANDROID.
     */
    private String defaultTemplateFor(RegistrationDTO.Platform platform) {
        return (platform == RegistrationDTO.Platform.IOS) ? DEFAULT_TEMPLATE_IOS : DEFAULT_TEMPLATE_ANDROID;
    }

    /**
     * Reusing the caller's id means a repeat call with the id returned earlier targets the same
     * installation instead of creating another.
     */
    private String generateInstallationIdIfNeeded(RegistrationDTO dto) {
        if (StringUtils.hasText(dto.getRegistrationId())) {
            return dto.getRegistrationId();
        }
        return UUID.randomUUID().toString();
    }

    @Override
    public PaginatedNativeDeviceNotificationResponse getNotifications(String category, int page, int limit, long startTimestamp, long endTimestamp) {
        // Pages are 1-based: page 3 with limit 20 gives skip 40, and page 1 gives skip 0.
        int skip = limit * (page - 1);
        // The count query returns a list; an empty result, meaning no matches in the range, yields
        // 0.
        final int totalCount = nativeDeviceNotificationRepository.countByCategory(category, startTimestamp, endTimestamp).stream()
                                .findFirst().map(CountResult::getTotalCount).orElse(0);
        return PaginatedNativeDeviceNotificationResponse.builder().totalCount(totalCount).notifications(
                nativeDeviceNotificationRepository.findByCategory(category, skip, limit, startTimestamp, endTimestamp).stream()
                        .map(n -> NativeDeviceNotificationConverter.INSTANCE.toDTO(n)).toList()).build();
    }

    /**
     * Any platform other than IOS, including ANDROID, takes the FcmV1 branch. The platform must
     * not be null because equals is called on it. The registration is stored in the hub under a
     * hub-issued id, which is written back into the DTO.
     */
    private RegistrationDTO createRegistration(RegistrationDTO registrationDTO) throws NotificationHubsException {
        if (registrationDTO.getPlatform().equals(RegistrationDTO.Platform.IOS)) {
            AppleTemplateRegistration atr = new AppleTemplateRegistration();
            if (StringUtils.hasText(registrationDTO.getTemplate())) {
                atr.setBodyTemplate(registrationDTO.getTemplate());
            } else {
                atr.setBodyTemplate(DEFAULT_TEMPLATE_IOS);
            }
            atr.setDeviceToken(registrationDTO.getDeviceTokenId());
            if(!registrationDTO.getTags().isEmpty()){
                atr.setTags(registrationDTO.getTags());
            }
            // The id comes from a separate hub call before the upsert, so a failure there raises
            // NotificationHubsException before anything is stored.
            atr.setRegistrationId(createRegistrationId());
            registrationDTO.setRegistrationId(atr.getRegistrationId());
            notificationHub.upsertRegistration(atr);
        } else {
            FcmV1TemplateRegistration ftr = new FcmV1TemplateRegistration();
            if (StringUtils.hasText(registrationDTO.getTemplate())) {
                ftr.setBodyTemplate(registrationDTO.getTemplate());
            } else {
                ftr.setBodyTemplate(DEFAULT_TEMPLATE_ANDROID);
            }
            ftr.setFcmRegistrationId(registrationDTO.getDeviceTokenId());
            if(!registrationDTO.getTags().isEmpty()){
                ftr.setTags(registrationDTO.getTags());
            }
            ftr.setRegistrationId(createRegistrationId());
            registrationDTO.setRegistrationId(ftr.getRegistrationId());
            notificationHub.upsertRegistration(ftr);
        }
        return registrationDTO;
    }

    private String createRegistrationId() throws NotificationHubsException {
        return notificationHub.createRegistrationId();
    }

    @Override
    public NativeDeviceNotificationDTO getNotification(String notificationId){
    	return NativeDeviceNotificationConverter.INSTANCE.toDTO(nativeDeviceNotificationRepository.findByNotificationId(notificationId));
    }

    @Override
    public void deleteNotification(String notificationId) {
        // Only the device-notification job and trigger are removed; the stored record is kept.
        // Quartz returns false rather than throwing for unknown keys, so ids of immediately sent
        // notifications pass quietly.
        notificationSchedulerService.unscheduleDeviceNotification(notificationId);
    }

    // Flattens nested objects into template variables whose keys are joined with "_"
    private void flattenJson(JsonNode node, String parentKey, Map<String, String> result) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                // For {"en":{"title":"Hi"}} the recursion passes key "en", then stores
                // en_title=Hi. Arrays are neither objects nor value nodes, so their contents are
                // dropped.
                String newKey = parentKey.isEmpty() ? entry.getKey() : parentKey + "_" + entry.getKey();
                flattenJson(entry.getValue(), newKey, result);
            }
        } else if (node.isValueNode()) {
            result.put(parentKey, node.asText());
        }
    }

}
