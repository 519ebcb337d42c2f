/*
 * Declares the MongoDB queries for a collection of notification documents, including chat and
 * device notifications told apart by a 'type' field. Spring Data builds each method from its
 * annotation, and a placeholder ?n binds the method parameter at zero-based position n, whatever
 * its place in the query text. Most subscriber lookups come in pairs: a paged find that sorts by
 * timestamp ascending, then skips and limits, and a count with the same match that returns
 * CountResult rows. Callers can combine the two to page through results. Acknowledgement writes
 * set acknowledged and notificationState together, so the two fields move as one.
 */
package com.qualadex.onesait.notification.repositories.mongodb;

import com.qualadex.onesait.notification.model.mongodb.ChatNotification;
import com.qualadex.onesait.notification.model.mongodb.DeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;
import com.qualadex.onesait.notification.model.mongodb.dto.CountResult;
import com.qualadex.onesait.notification.model.mongodb.dto.OriginDestinationChatGroup;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.Aggregation;
import org.springframework.data.mongodb.repository.DeleteQuery;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.Update;

/**
 * Ids are Strings, and every query runs against the collection mapped for Notification, so subtype
 * lists rely on the 'type' filter rather than on a separate collection.
 */
public interface NotificationRepository extends MongoRepository<Notification, String> {

	/**
	 * $exists false matches only documents that lack the subscriberId field. A document whose
	 * subscriberId is stored as null still has the field, so it is not matched.
	 */
	@Aggregation(pipeline = { "{ $match: { 'notificationId': ?0, 'subscriberId': { $exists: false } } }" })
	Notification findByNotificationIdAndNoSubscriber(String notificationId);

	/**
	 * Returns every document sharing the notificationId, both subscriber-specific copies and any
	 * copy without a subscriber.
	 */
	List<Notification> findByNotificationId(String notificationId);

	/**
	 * Equality on 'categories' also matches when that field is an array containing the value. Both
	 * timestamp bounds are inclusive. $count emits no document when nothing matches, so a zero
	 * count comes back as an empty list rather than a row holding 0.
	 */
	@Aggregation(pipeline = { "{ $match: { 'categories': ?0, 'timestamp': { $gte: ?1, $lte: ?2 } } }",
			"{ $count: 'totalCount' }" })
	List<CountResult> countByCategory(String category, long fromTimestamp, long toTimestamp);

	/**
	 * Parameter order differs from pipeline order: ?1 is skip, ?2 is limit, and ?3 and ?4 are the
	 * time bounds. With skip 20 and limit 10 this returns the 21st to 30th oldest matches. MongoDB
	 * rejects a $limit that is not positive.
	 */
	@Aggregation(pipeline = { "{ $match: { 'categories': ?0 , 'timestamp': { $gte: ?3, $lte: ?4 }} }",
			"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?1 }", "{ $limit: ?2 }" })
	List<Notification> findByCategory(String category, int skip, int limit, long fromTimestamp, long toTimestamp);

	/**
	 * Requires an exact notificationId and subscriberId pair, and returns a single document.
	 */
	@Query("{ 'notificationId': ?0 , 'subscriberId': ?1}")
	Notification findByNotificationIdAndSubscriberId(String notificationId, String subscriberId);

	/******** DEVICE NOTIFICATIONS **********/
	@Query("{'type': 'DEVICE'}")
	List<DeviceNotification> findDeviceNotifications();
	/******** END DEVICE NOTIFICATIONS **********/

	@Query("{ 'notificationId': ?0 }")
	@Update("{ '$set': { 'acknowledged': true, 'notificationState': 'DELIVERED' } }")
	void updateAckByNotificationId(String notificationId);

	/**
	 * Acknowledges only the copy for one subscriber. The overload above matches on notificationId
	 * alone and so touches every copy.
	 */
	@Query("{ 'notificationId': ?0 , 'subscriberId': ?1}")
	@Update("{ '$set': { 'acknowledged': true, 'notificationState': 'DELIVERED' } }")
	void updateAckByNotificationIdAndSubscriberId(String notificationId, String subscriberId);

	/**
	 * Changes the state alone and leaves acknowledged as it is. The state string is written
	 * verbatim, with no check against any known set of states.
	 */
	@Query("{ 'notificationId': ?0 }")
	@Update("{ '$set': { 'notificationState': ?1 } }")
	void updateNotificationStateByNotificationId(String notificationId, String notificationState);

	/**
	 * ?2 is the new state. ?0 and ?1 select the document.
	 */
	@Query("{ 'notificationId': ?0, 'subscriberId': ?1 }")
	@Update("{ '$set': { 'notificationState': ?2 } }")
	void updateNotificationStateByNotificationIdAndSubscriberId(String notificationId, String subscriberId, String notificationState);

	/**
	 * Removes documents with this notificationId whatever their subscriberId, so subscriber copies
	 * go too.
	 */
	@DeleteQuery("{ 'notificationId': ?0 }")
	void deleteByNotificationId(String notificationId);

	/** SUBSCRIBER BASIC **/

	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'timestamp': { $gte: ?3, $lte: ?4 }} }",
			"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?1 }", "{ $limit: ?2 }" })
	List<Notification> findBySubscriberId(String subscriberId, int skip, int limit, long fromTimestamp,
			long toTimestamp);

	/**
	 * Count counterpart of findBySubscriberId, using the same inclusive time bounds, so the total
	 * and the pages agree.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0, 'timestamp': { $gte: ?1, $lte: ?2 } } }",
			"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberId(String subscriberId, long fromTimestamp, long toTimestamp);

	/**
	 * communicationType is the last parameter (?3) but is matched alongside the subscriber and
	 * time bounds. An empty result list means zero.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0, 'communicationType': ?3, 'timestamp': { $gte: ?1, $lte: ?2 } } }",
	"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndCommunicationType(String subscriberId, long fromTimestamp, long toTimestamp, String communicationType);


	/** SUBSCRIBER ACK **/

	@Aggregation(pipeline = {"{ $match: { 'subscriberId': ?0 , 'communicationType': ?5, 'timestamp': { $gte: ?3, $lte: ?4 }} }",
                "{ $sort: { 'timestamp': 1 } }", "{ $skip: ?1 }", "{ $limit: ?2 }"})
	List<Notification> findBySubscriberIdAndCommunicationType(String subscriberId, int skip, int limit, long fromTimestamp, long toTimestamp, String communicationType);
	
	/**
	 * The boolean ack binds as a JSON boolean, so it matches only documents whose acknowledged
	 * field is stored as true or false.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1, 'timestamp': { $gte: ?4, $lte: ?5 } } }",
			"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?2 }", "{ $limit: ?3 }" })
	List<Notification> findBySubscriberIdAndAcknowledged(String subscriberId, boolean ack, int skip, int limit,
			long fromTimestamp, long toTimestamp);

	/**
	 * Count twin of the query above, with time bounds at ?2 and ?3 because there are no skip or
	 * limit parameters.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1, 'timestamp': { $gte: ?2, $lte: ?3 } } }",
			"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndAcknowledged(String subscriberId, boolean ack, long fromTimestamp, long toTimestamp);
	
	/**
	 * communicationType is ?4 here, after the two timestamps.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1, 'communicationType': ?4, 'timestamp': { $gte: ?2, $lte: ?3 } } }",
	"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndAcknowledgedAndCommunicationType(String subscriberId, boolean ack, long fromTimestamp, long toTimestamp, String communicationType);


	/**
	 * communicationType binds to ?6, the last parameter. Skip and limit are ?2 and ?3.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1, 'communicationType': ?6, 'timestamp': { $gte: ?4, $lte: ?5 } } }",
			"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?2 }", "{ $limit: ?3 }" })
	List<Notification> findBySubscriberIdAndAcknowledgedAndCommunicationType(String subscriberId, boolean ack, int skip, int limit,
			long fromTimestamp, long toTimestamp, String communicationType);

	/** SUBSCRIBER ACK + State **/

	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1 , 'notificationState' : ?2, 'timestamp': { $gte: ?5, $lte: ?6 }} }",
		"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?3 }", "{ $limit: ?4 }" })
	List<Notification> findBySubscriberIdAndAcknowledgedAndNotificationState(String subscriberId, boolean ack, String notificationState,
			int skip, int limit, long fromTimestamp, long toTimestamp);

	/**
	 * Count twin of the acknowledged-plus-state page query. Its time bounds move to ?3 and ?4.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1 , 'notificationState' : ?2, 'timestamp': { $gte: ?3, $lte: ?4 }} }",
			"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndAcknowledgedAndNotificationState(String subscriberId, boolean ack, String notificationState,
		long fromTimestamp, long toTimestamp);

	/**
	 * communicationType is ?5. The other filters keep the order of the count above.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1 , 'notificationState' : ?2, 'communicationType': ?5, 'timestamp': { $gte: ?3, $lte: ?4 }} }",
	"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndAcknowledgedAndNotificationStateAndCommunicationType(String subscriberId, boolean ack, String notificationState,
		long fromTimestamp, long toTimestamp, String communicationType);
		
	/**
	 * Eight parameters. Skip, limit and the time bounds sit at ?3 to ?6, and communicationType
	 * sits at ?7.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'acknowledged' : ?1 , 'notificationState' : ?2, 'communicationType': ?7, 'timestamp': { $gte: ?5, $lte: ?6 }} }",
			"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?3 }", "{ $limit: ?4 }" })
	List<Notification> findBySubscriberIdAndAcknowledgedAndNotificationStateAndCommunicationType(String subscriberId, boolean ack, String notificationState,
			int skip, int limit, long fromTimestamp, long toTimestamp, String communicationType);

	/** SUBSCRIBER State **/

	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'notificationState' : ?1, 'timestamp': { $gte: ?4, $lte: ?5 }} }",
	"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?2 }", "{ $limit: ?3 }" })
	List<Notification> findBySubscriberIdAndNotificationState(String subscriberId, String notificationState, int skip,
			int limit, long fromTimestamp, long toTimestamp);

	/**
	 * Count twin of findBySubscriberIdAndNotificationState.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'notificationState' : ?1, 'timestamp': { $gte: ?2, $lte: ?3 }} }",
	"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndNotificationState(String subscriberId, String notificationState,
			long fromTimestamp, long toTimestamp);
	
	/**
	 * Adds communicationType at ?4 to the state count.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'notificationState' : ?1, 'communicationType': ?4 ,'timestamp': { $gte: ?2, $lte: ?3 }} }",
	"{ $count: 'totalCount' }" })
	List<CountResult> countBySubscriberIdAndNotificationStateAndCommunicationType(String subscriberId, String notificationState,
		long fromTimestamp, long toTimestamp, String communicationType);

	
	/**
	 * communicationType binds to ?6. Skip and limit are ?2 and ?3.
	 */
	@Aggregation(pipeline = { "{ $match: { 'subscriberId': ?0 , 'notificationState' : ?1, 'communicationType': ?6 , 'timestamp': { $gte: ?4, $lte: ?5 }} }",
	"{ $sort: { 'timestamp': 1 } }", "{ $skip: ?2 }", "{ $limit: ?3 }" })
	List<Notification> findBySubscriberIdAndNotificationStateAndCommunicationType(String subscriberId, String notificationState,
	int skip, int limit, long fromTimestamp, long toTimestamp, String communicationType);

	/**************
	 * CHAT
	 ****************/
	@Aggregation(pipeline = { "{ $match: { 'chatId': ?0 } }", "{ $sort: { 'timestamp': ?3 } }", "{ $skip: ?1 }",
			"{ $limit: ?2 }" })
	List<ChatNotification> findByChatId(String chatId, int skip, int limit, int sortBy);

	/**
	 * Sorting ascending before limiting to one yields the oldest message of the chat.
	 */
	@Aggregation(pipeline = { "{ $match: { 'chatId': ?0 } }", "{ $sort: { 'timestamp': 1 } }", "{ $limit: 1 }" })
	ChatNotification findFirstByChatId(String chatId);

	/**
	 * An unknown chatId gives an empty list, not a count of zero.
	 */
	@Aggregation(pipeline = { "{ $match: { 'chatId': ?0 } }",
		"{ $count: 'totalCount' }" })
	List<CountResult> countByChatId(String chatId);

	/**
	 * The parameter named subscriberId is compared with the 'destination' field. Sorting
	 * descending then limiting to one gives the newest message sent to that destination, and
	 * Optional is empty when none exists.
	 */
	@Aggregation(pipeline = { "{ $match: { 'chatId': ?0 , 'destination': ?1} }", "{ $sort: { 'timestamp': -1 } }",
			"{ $limit: 1 }" })
	Optional<ChatNotification> findLastByChatIdAndDestination(String chatId, String subscriberId);

	/**
	 * Newest message of the chat regardless of destination.
	 */
	@Aggregation(pipeline = { "{ $match: { 'chatId': ?0 } }", "{ $sort: { 'timestamp': -1 } }", "{ $limit: 1 }" })
	Optional<ChatNotification> findLastByChatId(String chatId);

	/**
	 * Matches the literal 'CHAT' only.
	 */
	@Query("{'type': 'CHAT'}")
	List<ChatNotification> findAllChatNotifications();

	/**
	 * The group key is the origin and destination pair, so for identifier A, messages A→B and B→A
	 * land in two separate groups. Each group pushes one entry per matching document, repeating
	 * the chatId when a chat has several messages.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { type: 'CHAT' }, {$or: [ { 'origin': ?0 }, { 'destination': ?0 } ] } ] } }",
					"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title' } } } }" })
	List<OriginDestinationChatGroup> findChatIdsGroupedByOriginAndDestination(String identifier);

	/**
	 * The chat lookups below that filter by state test this 'chatState' field.
	 */
	@Query("{ 'chatId': ?0 }")
	@Update("{ '$set': { 'chatState': ?1 } }")
	void updateChatStateByChatId(String chatId, String chatState);

	/**
	 * Pushes chatId, title, state and communicator for each document in which the identifier is
	 * origin or destination.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { 'type': 'CHAT' } ] } }", 
			"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title', state: '$state', communicator: '$communicator' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierOnly(String identifier);

	/**
	 * The title parameter is used as a case-insensitive regular expression, so "rep" matches
	 * "Monthly Report" and any regex characters in it keep their regex meaning.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { 'title': { $regex: ?1, $options: 'i' } }, { 'type': 'CHAT' } ] } }", 
			"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title', state: '$state', communicator: '$communicator' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierAndTitle(String identifier, String title);

	/**
	 * Combines an exact chatState with the title regex. Its group pushes chatId, title and state,
	 * without communicator.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { 'chatState': ?1 }, { 'title': { $regex: ?2, $options: 'i' } }, { 'type': 'CHAT' } ] } }", 
			"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title', state: '$state' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierStateAndTitle(String identifier, String state, String title);

	/**
	 * Both origin-or-destination tests must hold. For identifier A and communicator B, a document
	 * from A to B matches and one from A to C does not. If both arguments are equal, every chat
	 * involving A passes.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { $and: [ { $or: [ { 'origin': ?2 }, { 'destination': ?2 } ] } ] }, { 'chatState': ?1 }, { 'type': 'CHAT' } ] } }", 
			"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title', state: '$state', communicator: '$communicator' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierStateCommunicator(String identifier, String state, String communicator);

	/**
	 * Applies all four filters at once: both participants, chatState and the case-insensitive
	 * title regex.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { $and: [ { $or: [ { 'origin': ?2 }, { 'destination': ?2 } ] } ] }, { 'chatState': ?1 }, { 'title': { $regex: ?3, $options: 'i' } }, { 'type': 'CHAT' } ] } }", 
			"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title', state: '$state', communicator: '$communicator' } } } }" })
	List<OriginDestinationChatGroup> findByAllFilters(String identifier, String state, String communicator, String title);

	/**
	 * Its group pushes only chatId and title.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { 'chatState': ?1 }, { 'type': 'CHAT' } ] } }",
					"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierAndState(String identifier, String state);
	
	/**
	 * The same two-participant test as above, without state or title. Its group pushes only chatId
	 * and title.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { $and: [ { $or: [ { 'origin': ?1 }, { 'destination': ?1 } ] } ] }, { 'type': 'CHAT' } ] } }", 
					"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierAndCommunicator(String identifier, String communicator);

	/**
	 * Participant pair plus the case-insensitive title regex.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { $or: [ { 'origin': ?0 }, { 'destination': ?0 } ] }, { $and: [ { $or: [ { 'origin': ?1 }, { 'destination': ?1 } ] } ] }, { 'title': { $regex: ?2, $options: 'i' } }, { 'type': 'CHAT' } ] } }", 
					"{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title', state: '$state', communicator: '$communicator' } } } }" })
	List<OriginDestinationChatGroup> findByIdentifierCommunicatorAndTitle(String identifier, String communicator, String title);

	/**
	 * $in matches any id in the list. An empty list matches no document, so nothing is updated.
	 */
	@Query("{ 'notificationId': { $in: ?0 } , 'subscriberId': ?1}")
	@Update("{ '$set': { 'acknowledged': true, 'notificationState': 'DELIVERED' } }")
	void updateAckByListNotificationIdsAndSubscriberId(List<String> notificationIds, String subscriberId);

	/**
	 * Acknowledges every copy of each listed id, whatever the subscriber.
	 */
	@Query("{ 'notificationId': { $in: ?0 } }")
	@Update("{ '$set': { 'acknowledged': true, 'notificationState': 'DELIVERED' } }")
	void updateAckByListNotificationIds(List<String> notificationIds);

	/**
	 * Returns only the listed notifications owned by that subscriber. Ids not found are simply
	 * absent from the list.
	 */
	@Query("{ 'notificationId': { $in: ?0 } , 'subscriberId': ?1}")
	List<Notification> findByListNotificationIdsAndSubscriberId(List<String> notificationIds, String subscriberId);

	/**
	 * List form of findByNotificationIdAndNoSubscriber. The same $exists rule applies, so a field
	 * stored as null is excluded.
	 */
	@Aggregation(pipeline = { "{ $match: { 'notificationId': { $in: ?0 }, 'subscriberId': { $exists: false } } }" })
	List<Notification> findByListNotificationIdsAndNoSubscriber(List<String> notificationIds);

	/**
	 * No type filter, so any notification kind with that origin is returned.
	 */
	@Query("{ 'origin': ?0 }")
	List<Notification> findByListNotificationByOrigin(String origin);

	/**
	 * Sets acknowledged only and leaves notificationState untouched, unlike the notification
	 * acknowledgement writes.
	 */
	@Query("{ 'chatId': ?0, 'destination': ?1 }")
	@Update("{ '$set': { 'acknowledged': true } }")
	void updateDestinationAndAckByChatId(String chatId, String destination);

	/**
	 * Acknowledges every message of the chat, whatever its destination.
	 */
	@Query("{ 'chatId': ?0 }")
	@Update("{ '$set': { 'acknowledged': true } }")
	void updateAckByChatId(String chatId);

	/**
	 * Only the destination side is tested, so chats where the identifier is the origin never
	 * appear. The grouping is the same origin-and-destination bucketing as the chat lookups above.
	 */
	@Aggregation(pipeline = { "{ $match: { $and: [ { 'destination': ?0 }, { 'acknowledged': ?1 }, { 'type': 'CHAT' } ] } }",
                    "{ $group: { _id: { origin: '$origin', destination: '$destination' }, chatDetails: { $push: { chatId: '$chatId', title: '$title' } } } }" })
	List<OriginDestinationChatGroup> findByAcknowledged(String identifier, Boolean acknowledge);
}
