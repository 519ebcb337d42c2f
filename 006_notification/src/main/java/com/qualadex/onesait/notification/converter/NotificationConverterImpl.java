/*
 * Converts each of the four notification kinds (device, chat, mail and backend) between its DTO
 * and its MongoDB entity, in both directions, and converts a list of entities to DTOs. Each
 * toEntity/toDTO pair copies the shared notification fields one by one, then the fields that
 * belong only to its kind. Enum fields are delegated to the protected switch helpers at the bottom
 * of the class. Categories and multilanguage are copied into new insertion-ordered containers, so
 * input and result never share those collections. A null argument yields null, and an enum
 * constant with no case raises IllegalArgumentException.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.BackendNotificationDTO;
import com.qualadex.onesait.notification.dto.ChatNotificationDTO;
import com.qualadex.onesait.notification.dto.DeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.MailNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.model.mongodb.BackendNotification;
import com.qualadex.onesait.notification.model.mongodb.ChatNotification;
import com.qualadex.onesait.notification.model.mongodb.DeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.MailNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, so one instance can serve any number of callers.
 */
public class NotificationConverterImpl implements NotificationConverter {

    /**
     * Builds a DeviceNotification from the DTO: targetSubscriptionFields go through mapMetaModel
     * into additionalProperties, Type and State go through typeToType and stateToState, and
     * subscriberId is copied last. A null DTO returns null rather than an empty entity.
     */
    @Override
    public DeviceNotification toEntity(DeviceNotificationDTO deviceNotificationDTO) {
        if (deviceNotificationDTO == null) {
            return null;
        }

        DeviceNotification deviceNotification = new DeviceNotification();

        deviceNotification.setAdditionalProperties(mapMetaModel(deviceNotificationDTO.getTargetSubscriptionFields()));
        deviceNotification.setId(deviceNotificationDTO.getId());
        deviceNotification.setNotificationId(deviceNotificationDTO.getNotificationId());
        deviceNotification.setParentNotificationId(deviceNotificationDTO.getParentNotificationId());
        deviceNotification.setTitle(deviceNotificationDTO.getTitle());
        deviceNotification.setMessage(deviceNotificationDTO.getMessage());
        deviceNotification.setTimestamp(deviceNotificationDTO.getTimestamp());
        // typeToType throws IllegalArgumentException for a constant it has no case for, so a bad
        // type aborts the whole conversion and no entity is returned.
        deviceNotification.setType(typeToType(deviceNotificationDTO.getType()));
        deviceNotification.setAcknowledged(deviceNotificationDTO.isAcknowledged());
        deviceNotification.setOrigin(deviceNotificationDTO.getOrigin());
        deviceNotification.setNotificationState(stateToState(deviceNotificationDTO.getNotificationState()));
        deviceNotification.setCommunicationType(deviceNotificationDTO.getCommunicationType());
        deviceNotification.setCronExpression(deviceNotificationDTO.getCronExpression());

        // Categories are copied into a new LinkedHashSet that keeps the DTO's iteration order, so
        // later changes to the DTO's set do not reach the entity. When the DTO has none, the
        // setter is skipped and the entity keeps whatever its constructor set.
        Set<String> set = deviceNotificationDTO.getCategories();
        if (set != null) {
            deviceNotification.setCategories(new LinkedHashSet<String>(set));
        }

        // Multilanguage is copied the same way into a new LinkedHashMap with the same entry order.
        // The copy is shallow: the Object values are the same instances as in the DTO.
        Map<String, Object> map = deviceNotificationDTO.getMultilanguage();
        if (map != null) {
            deviceNotification.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }

        deviceNotification.setSubscriberId(deviceNotificationDTO.getSubscriberId());

        return deviceNotification;
    }

    /**
     * Mirrors the device toEntity. additionalProperties go back through mapAdditionalProperties
     * into targetSubscriptionFields, and the enums go through typeToType1 and stateToState1.
     */
    @Override
    public DeviceNotificationDTO toDTO(DeviceNotification deviceNotification) {
        if (deviceNotification == null) {
            return null;
        }

        DeviceNotificationDTO deviceNotificationDTO = new DeviceNotificationDTO();

        deviceNotificationDTO.setTargetSubscriptionFields(mapAdditionalProperties(deviceNotification.getAdditionalProperties()));
        deviceNotificationDTO.setId(deviceNotification.getId());
        deviceNotificationDTO.setNotificationId(deviceNotification.getNotificationId());
        deviceNotificationDTO.setParentNotificationId(deviceNotification.getParentNotificationId());
        deviceNotificationDTO.setTitle(deviceNotification.getTitle());
        deviceNotificationDTO.setMessage(deviceNotification.getMessage());
        deviceNotificationDTO.setType(typeToType1(deviceNotification.getType()));
        deviceNotificationDTO.setAcknowledged(deviceNotification.isAcknowledged());
        deviceNotificationDTO.setOrigin(deviceNotification.getOrigin());
        deviceNotificationDTO.setNotificationState(stateToState1(deviceNotification.getNotificationState()));

        // Unlike toEntity, a null timestamp is not copied. The setter is skipped, so the DTO keeps
        // whatever timestamp its constructor gave it instead of being set to null.
        if (deviceNotification.getTimestamp() != null) {
            deviceNotificationDTO.setTimestamp(deviceNotification.getTimestamp());
        }

        deviceNotificationDTO.setCommunicationType(deviceNotification.getCommunicationType());
        deviceNotificationDTO.setCronExpression(deviceNotification.getCronExpression());

        Map<String, Object> map = deviceNotification.getMultilanguage();
        if (map != null) {
            deviceNotificationDTO.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }
        Set<String> set = deviceNotification.getCategories();
        if (set != null) {
            deviceNotificationDTO.setCategories(new LinkedHashSet<String>(set));
        }


        deviceNotificationDTO.setSubscriberId(deviceNotification.getSubscriberId());

        return deviceNotificationDTO;
    }

    /**
     * Carries the same shared fields as the device conversion but not additionalProperties or
     * subscriberId. It adds chatId, destination and a chat state converted by
     * chatStateToChatState.
     */
    @Override
    public ChatNotification toEntity(ChatNotificationDTO chatNotificationDTO) {
        if (chatNotificationDTO == null) {
            return null;
        }

        ChatNotification chatNotification = new ChatNotification();

        chatNotification.setId(chatNotificationDTO.getId());
        chatNotification.setNotificationId(chatNotificationDTO.getNotificationId());
        chatNotification.setParentNotificationId(chatNotificationDTO.getParentNotificationId());
        chatNotification.setTitle(chatNotificationDTO.getTitle());
        chatNotification.setMessage(chatNotificationDTO.getMessage());
        chatNotification.setTimestamp(chatNotificationDTO.getTimestamp());
        chatNotification.setType(typeToType(chatNotificationDTO.getType()));
        chatNotification.setAcknowledged(chatNotificationDTO.isAcknowledged());
        chatNotification.setOrigin(chatNotificationDTO.getOrigin());
        chatNotification.setNotificationState(stateToState(chatNotificationDTO.getNotificationState()));
        chatNotification.setCommunicationType(chatNotificationDTO.getCommunicationType());
        chatNotification.setCronExpression(chatNotificationDTO.getCronExpression());

        Set<String> set = chatNotificationDTO.getCategories();
        if (set != null) {
            chatNotification.setCategories(new LinkedHashSet<String>(set));
        }

        Map<String, Object> map = chatNotificationDTO.getMultilanguage();
        if (map != null) {
            chatNotification.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }

        chatNotification.setChatId(chatNotificationDTO.getChatId());
        chatNotification.setDestination(chatNotificationDTO.getDestination());
        // A null chat state stays null. OPEN and CLOSED map by name, and any other constant throws
        // IllegalArgumentException.
        chatNotification.setChatState(chatStateToChatState(chatNotificationDTO.getChatState()));

        return chatNotification;
    }

    /**
     * Reverses the chat toEntity, using chatStateToChatState1 for the chat state and the same
     * null-timestamp skip as the device toDTO.
     */
    @Override
    public ChatNotificationDTO toDTO(ChatNotification chatNotification) {
        if (chatNotification == null) {
            return null;
        }

        ChatNotificationDTO chatNotificationDTO = new ChatNotificationDTO();

        chatNotificationDTO.setId(chatNotification.getId());
        chatNotificationDTO.setNotificationId(chatNotification.getNotificationId());
        chatNotificationDTO.setParentNotificationId(chatNotification.getParentNotificationId());
        chatNotificationDTO.setTitle(chatNotification.getTitle());
        chatNotificationDTO.setMessage(chatNotification.getMessage());
        chatNotificationDTO.setType(typeToType1(chatNotification.getType()));
        chatNotificationDTO.setAcknowledged(chatNotification.isAcknowledged());
        chatNotificationDTO.setOrigin(chatNotification.getOrigin());
        chatNotificationDTO.setNotificationState(stateToState1(chatNotification.getNotificationState()));

        if (chatNotification.getTimestamp() != null) {
            chatNotificationDTO.setTimestamp(chatNotification.getTimestamp());
        }

        chatNotificationDTO.setCommunicationType(chatNotification.getCommunicationType());
        chatNotificationDTO.setCronExpression(chatNotification.getCronExpression());

        // Multilanguage is copied before categories here, the opposite order from toEntity. The
        // order has no effect, because each is an independent copy into a new container.
        Map<String, Object> map = chatNotification.getMultilanguage();
        if (map != null) {
            chatNotificationDTO.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }
        Set<String> set = chatNotification.getCategories();
        if (set != null) {
            chatNotificationDTO.setCategories(new LinkedHashSet<String>(set));
        }

        chatNotificationDTO.setChatId(chatNotification.getChatId());
        chatNotificationDTO.setDestination(chatNotification.getDestination());
        chatNotificationDTO.setChatState(chatStateToChatState1(chatNotification.getChatState()));

        return chatNotificationDTO;
    }

    /**
     * Keeps the shared fields and adds the to and cc recipients, passing each setter the value its
     * DTO getter returns. Mail carries no additionalProperties, subscriberId or chat fields.
     */
    @Override
    public MailNotification toEntity(MailNotificationDTO mailNotificationDTO) {
        if (mailNotificationDTO == null) {
            return null;
        }

        MailNotification mailNotification = new MailNotification();

        mailNotification.setId(mailNotificationDTO.getId());
        mailNotification.setNotificationId(mailNotificationDTO.getNotificationId());
        mailNotification.setParentNotificationId(mailNotificationDTO.getParentNotificationId());
        mailNotification.setTitle(mailNotificationDTO.getTitle());
        mailNotification.setMessage(mailNotificationDTO.getMessage());
        mailNotification.setTimestamp(mailNotificationDTO.getTimestamp());
        mailNotification.setType(typeToType(mailNotificationDTO.getType()));
        mailNotification.setAcknowledged(mailNotificationDTO.isAcknowledged());
        mailNotification.setOrigin(mailNotificationDTO.getOrigin());
        mailNotification.setNotificationState(stateToState(mailNotificationDTO.getNotificationState()));
        mailNotification.setCommunicationType(mailNotificationDTO.getCommunicationType());
        mailNotification.setCronExpression(mailNotificationDTO.getCronExpression());

        Set<String> set = mailNotificationDTO.getCategories();
        if (set != null) {
            mailNotification.setCategories(new LinkedHashSet<String>(set));
        }

        Map<String, Object> map = mailNotificationDTO.getMultilanguage();
        if (map != null) {
            mailNotification.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }

        mailNotification.setTo(mailNotificationDTO.getTo());
        mailNotification.setCc(mailNotificationDTO.getCc());

        return mailNotification;
    }

    /**
     * Reverses the mail toEntity, with the same skip of a null timestamp as the other toDTO
     * methods.
     */
    @Override
    public MailNotificationDTO toDTO(MailNotification mailNotification) {
        if (mailNotification == null) {
            return null;
        }

        MailNotificationDTO mailNotificationDTO = new MailNotificationDTO();

        mailNotificationDTO.setId(mailNotification.getId());
        mailNotificationDTO.setNotificationId(mailNotification.getNotificationId());
        mailNotificationDTO.setParentNotificationId(mailNotification.getParentNotificationId());
        mailNotificationDTO.setTitle(mailNotification.getTitle());
        mailNotificationDTO.setMessage(mailNotification.getMessage());
        mailNotificationDTO.setType(typeToType1(mailNotification.getType()));
        mailNotificationDTO.setAcknowledged(mailNotification.isAcknowledged());
        mailNotificationDTO.setOrigin(mailNotification.getOrigin());
        mailNotificationDTO.setNotificationState(stateToState1(mailNotification.getNotificationState()));

        if (mailNotification.getTimestamp() != null) {
            mailNotificationDTO.setTimestamp(mailNotification.getTimestamp());
        }
        mailNotificationDTO.setCommunicationType(mailNotification.getCommunicationType());
        mailNotificationDTO.setCronExpression(mailNotification.getCronExpression());

        Map<String, Object> map = mailNotification.getMultilanguage();
        if (map != null) {
            mailNotificationDTO.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }
        Set<String> set = mailNotification.getCategories();
        if (set != null) {
            mailNotificationDTO.setCategories(new LinkedHashSet<String>(set));
        }

        mailNotificationDTO.setTo(mailNotification.getTo());
        mailNotificationDTO.setCc(mailNotification.getCc());

        return mailNotificationDTO;
    }

    /**
     * Follows the device conversion field for field: targetSubscriptionFields go through
     * mapMetaModel, subscriberId is copied, and the shared fields and collection copies are the
     * same.
     */
    @Override
    public BackendNotification toEntity(BackendNotificationDTO backendNotificationDTO) {
        if (backendNotificationDTO == null) {
            return null;
        }

        BackendNotification backendNotification = new BackendNotification();

        backendNotification.setAdditionalProperties(mapMetaModel(backendNotificationDTO.getTargetSubscriptionFields()));
        backendNotification.setId(backendNotificationDTO.getId());
        backendNotification.setNotificationId(backendNotificationDTO.getNotificationId());
        backendNotification.setParentNotificationId(backendNotificationDTO.getParentNotificationId());
        backendNotification.setTitle(backendNotificationDTO.getTitle());
        backendNotification.setMessage(backendNotificationDTO.getMessage());
        backendNotification.setTimestamp(backendNotificationDTO.getTimestamp());
        backendNotification.setType(typeToType(backendNotificationDTO.getType()));
        backendNotification.setAcknowledged(backendNotificationDTO.isAcknowledged());
        backendNotification.setOrigin(backendNotificationDTO.getOrigin());
        backendNotification.setNotificationState(stateToState(backendNotificationDTO.getNotificationState()));
        backendNotification.setCommunicationType(backendNotificationDTO.getCommunicationType());
        backendNotification.setCronExpression(backendNotificationDTO.getCronExpression());

        Set<String> set = backendNotificationDTO.getCategories();
        if (set != null) {
            backendNotification.setCategories(new LinkedHashSet<String>(set));
        }

        Map<String, Object> map = backendNotificationDTO.getMultilanguage();
        if (map != null) {
            backendNotification.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }

        backendNotification.setSubscriberId(backendNotificationDTO.getSubscriberId());

        return backendNotification;
    }

    /**
     * Reverses the backend toEntity. additionalProperties return through mapAdditionalProperties,
     * and a null timestamp leaves the DTO's own value.
     */
    @Override
    public BackendNotificationDTO toDTO(BackendNotification backendNotification) {
        if (backendNotification == null) {
            return null;
        }

        BackendNotificationDTO backendNotificationDTO = new BackendNotificationDTO();

        backendNotificationDTO.setTargetSubscriptionFields(mapAdditionalProperties(backendNotification.getAdditionalProperties()));
        backendNotificationDTO.setId(backendNotification.getId());
        backendNotificationDTO.setNotificationId(backendNotification.getNotificationId());
        backendNotificationDTO.setParentNotificationId(backendNotification.getParentNotificationId());
        backendNotificationDTO.setTitle(backendNotification.getTitle());
        backendNotificationDTO.setMessage(backendNotification.getMessage());
        backendNotificationDTO.setType(typeToType1(backendNotification.getType()));
        backendNotificationDTO.setAcknowledged(backendNotification.isAcknowledged());
        backendNotificationDTO.setOrigin(backendNotification.getOrigin());
        backendNotificationDTO.setNotificationState(stateToState1(backendNotification.getNotificationState()));

        if (backendNotification.getTimestamp() != null) {
            backendNotificationDTO.setTimestamp(backendNotification.getTimestamp());
        }

        backendNotificationDTO.setCommunicationType(backendNotification.getCommunicationType());
        backendNotificationDTO.setCronExpression(backendNotification.getCronExpression());

        Map<String, Object> map = backendNotification.getMultilanguage();
        if (map != null) {
            backendNotificationDTO.setMultilanguage(new LinkedHashMap<String, Object>(map));
        }
        Set<String> set = backendNotification.getCategories();
        if (set != null) {
            backendNotificationDTO.setCategories(new LinkedHashSet<String>(set));
        }

        backendNotificationDTO.setSubscriberId(backendNotification.getSubscriberId());

        return backendNotificationDTO;
    }

    /**
     * A null list returns null and an empty list returns a new empty list. Otherwise the result
     * holds one DTO per entity, in the input's order.
     */
    @Override
    public List<NotificationDTO> toList(List<Notification> notifications) {
        if (notifications == null) {
            return null;
        }

        // Presized to the input's size, so adding exactly that many elements never grows the
        // backing array.
        List<NotificationDTO> list = new ArrayList<NotificationDTO>(notifications.size());
        for (Notification notification : notifications) {
            // The loop variable is declared as Notification, so Java binds this call at compile
            // time to the toDTO overload that takes Notification. It never selects the
            // DeviceNotification, ChatNotification, MailNotification or BackendNotification
            // overloads, whatever the element's runtime class.
            list.add(toDTO(notification));
        }

        return list;
    }

    /**
     * Maps a DTO Type to the entity Type of the same name, for example NotificationDTO.Type.MAIL
     * to Notification.Type.MAIL. Null maps to null.
     */
    protected Notification.Type typeToType(NotificationDTO.Type type) {
        if (type == null) {
            return null;
        }

        Notification.Type type1;
        switch (type) {
            case DEVICE:
                type1 = Notification.Type.DEVICE;
                break;
            case BACKEND:
              type1 = Notification.Type.BACKEND;
                break;
            case MAIL:
                type1 = Notification.Type.MAIL;
                break;
            case CHAT:
                type1 = Notification.Type.CHAT;
                break;
            // Reached only by a constant without a case above, such as one added to
            // NotificationDTO.Type alone. The conversion then fails with IllegalArgumentException
            // rather than returning null.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + type);
        }

        return type1;
    }

    /**
     * Maps a DTO State to the entity State of the same name for DELIVERED, PENDING, FAILED and
     * NO_SUBSCRIBERS. Null stays null, and any other constant throws.
     */
    protected Notification.State stateToState(NotificationDTO.State state) {
        if (state == null) {
            return null;
        }

        Notification.State state1;
        switch (state) {
            case DELIVERED:
                state1 = Notification.State.DELIVERED;
                break;
            case PENDING:
                state1 = Notification.State.PENDING;
                break;
            case FAILED:
                state1 = Notification.State.FAILED;
                break;
            case NO_SUBSCRIBERS:
                state1 = Notification.State.NO_SUBSCRIBERS;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + state);
        }

        return state1;
    }

    /**
     * Inverse of typeToType, used by every toDTO. For example, NotificationDTO.Type.DEVICE becomes
     * Notification.Type.DEVICE and comes back here as NotificationDTO.Type.DEVICE.
     */
    protected NotificationDTO.Type typeToType1(Notification.Type type) {
        if (type == null) {
            return null;
        }

        NotificationDTO.Type type1;
        switch (type) {
            case DEVICE:
                type1 = NotificationDTO.Type.DEVICE;
                break;
            case BACKEND:
                type1 = NotificationDTO.Type.BACKEND;
                break;
            case MAIL:
                type1 = NotificationDTO.Type.MAIL;
                break;
            case CHAT:
                type1 = NotificationDTO.Type.CHAT;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + type);
        }

        return type1;
    }

    /**
     * Inverse of stateToState, used by every toDTO, with the same rules for null and for constants
     * without a case.
     */
    protected NotificationDTO.State stateToState1(Notification.State state) {
        if (state == null) {
            return null;
        }

        NotificationDTO.State state1;
        switch (state) {
            case DELIVERED:
                state1 = NotificationDTO.State.DELIVERED;
                break;
            case PENDING:
                state1 = NotificationDTO.State.PENDING;
                break;
            case FAILED:
                state1 = NotificationDTO.State.FAILED;
                break;
            case NO_SUBSCRIBERS:
                state1 = NotificationDTO.State.NO_SUBSCRIBERS;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + state);
        }

        return state1;
    }

    /**
     * Chat-only enum mapping, used by the chat toEntity. OPEN and CLOSED map by name, and null
     * stays null.
     */
    protected ChatNotification.ChatState chatStateToChatState(ChatNotificationDTO.ChatState chatState) {
        if (chatState == null) {
            return null;
        }

        ChatNotification.ChatState chatState1;
        switch (chatState) {
            case OPEN:
                chatState1 = ChatNotification.ChatState.OPEN;
                break;
            case CLOSED:
                chatState1 = ChatNotification.ChatState.CLOSED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + chatState);
        }

        return chatState1;
    }

    /**
     * Inverse of chatStateToChatState, used by the chat toDTO. A constant without a case throws
     * instead of being dropped.
     */
    protected ChatNotificationDTO.ChatState chatStateToChatState1(ChatNotification.ChatState chatState) {
        if (chatState == null) {
            return null;
        }

        ChatNotificationDTO.ChatState chatState1;
        switch (chatState) {
            case OPEN:
                chatState1 = ChatNotificationDTO.ChatState.OPEN;
                break;
            case CLOSED:
                chatState1 = ChatNotificationDTO.ChatState.CLOSED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + chatState);
        }

        return chatState1;
    }
}
