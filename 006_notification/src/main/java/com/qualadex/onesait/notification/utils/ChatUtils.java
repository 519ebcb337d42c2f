/*
 * Turns chat groups keyed by origin and destination into one ChatsWrapper per pair of
 * participants, seen from the side of the given identifier. Groups for A to B and B to A are
 * merged under one order-independent key, and their chat details are deduplicated. Each detail
 * then gets a read flag, a state and a last message time from the latest stored chat notification.
 */
package com.qualadex.onesait.notification.utils;

import com.qualadex.onesait.notification.dto.ChatsWrapper;
import com.qualadex.onesait.notification.dto.ChatsWrapper.ChatDetails;
import com.qualadex.onesait.notification.model.mongodb.ChatNotification;
import com.qualadex.onesait.notification.model.mongodb.ChatNotification.ChatState;
import com.qualadex.onesait.notification.model.mongodb.dto.OriginDestinationChatGroup;
import com.qualadex.onesait.notification.model.mongodb.dto.OriginDestinationChatGroup.ChatDetail;
import com.qualadex.onesait.notification.repositories.mongodb.NotificationRepository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ChatUtils {
	public static List<ChatsWrapper> transformGroups(String identifier, List<OriginDestinationChatGroup> groups, NotificationRepository notificationRepository) {
		// Key example: origin "bob" with destination "alice" gives "alice:bob", and so does the
		// reverse. The two groups collide, and the merge function appends the second group's
		// details to the first's list, which must therefore be mutable. Origin and destination
		// must be non-null, because sorting the two strings fails on null.
		Map<String, OriginDestinationChatGroup> mergedMap = groups.stream().collect(Collectors.toMap(
                // Generate a unique key by sorting origin and destination and joining them.
                group -> createKey(group.getId().getOrigin(), group.getId().getDestination()),
                // Identity function to map the object to itself if the key is unique.
                group -> group,
                // Merge function to combine the chat details of objects with the same key.
                (group1, group2) -> {
                    group1.getChatDetails().addAll(group2.getChatDetails());
                    return group1;
                }
        ));
		mergedMap.values().forEach(group -> {
			// Remove duplicate ChatDetails
            List<ChatDetail> uniqueDetails = group.getChatDetails().stream()
                .distinct()
                .collect(Collectors.toList());

            // Assign the unique ChatDetails back to the group
            group.setChatDetails(uniqueDetails);
		});
		// Output order follows the map's values, and HashMap does not keep input order.
		return wrappChatGroups(identifier,mergedMap.values(), notificationRepository);
		
	}

    private static String createKey(String origin, String destination) {
        return Stream.of(origin, destination)
                .sorted()
                .collect(Collectors.joining(":"));
    }
    
    private static List<ChatsWrapper> wrappChatGroups(String identifier,Collection<OriginDestinationChatGroup> chatGroups, NotificationRepository notificationRepository) {
    	return chatGroups.stream()
    			.map(group -> {
    				ChatsWrapper cw = new ChatsWrapper();
    				// After a merge, the kept group's id may have either party as origin, so the
    				// other party is found by comparing against identifier.
    				cw.setCommunicator(group.getId().getOrigin().equals(identifier) ? group.getId().getDestination(): group.getId().getOrigin());
    				cw.setChatsDetails(group.getChatDetails().stream()
    						.map(cd -> {
    							ChatDetails chatDetails = new ChatDetails();
    							chatDetails.setChatId(cd.getChatId());
    							chatDetails.setTitle(cd.getTitle());
    							// The read flag, state and date come from the newest notification
    							// addressed to identifier in this chat. This costs one or two
    							// repository queries per chat detail.
    							Optional<ChatNotification> cn = notificationRepository.findLastByChatIdAndDestination(cd.getChatId(), identifier);
    							if (cn.isPresent()) {
    								chatDetails.setRead(cn.get().isAcknowledged());
    								chatDetails.setState(cn.get().getChatState().name());
    								chatDetails.setLastMessageDate(cn.get().getTimestamp());
    							} else {
    								// With nothing sent to identifier there is nothing unread, so
    								// read is true. The state comes from the chat's latest
    								// notification to any destination, or is OPEN with no date
    								// when the chat has none.
    								chatDetails.setRead(true);
    								Optional<ChatNotification> cnn = notificationRepository.findLastByChatId(cd.getChatId());
    								chatDetails.setState(cnn.isEmpty() ? ChatState.OPEN.name() : cnn.get().getChatState().name());
    								chatDetails.setLastMessageDate(cnn.isEmpty() ? null : cnn.get().getTimestamp());
    							}
    							return chatDetails;
    						}).collect(Collectors.toList()));
    				return cw;
    			}).collect(Collectors.toList());
    }
}
