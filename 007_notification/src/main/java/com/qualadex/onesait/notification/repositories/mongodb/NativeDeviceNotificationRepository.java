/*
 * Spring Data MongoDB repository for native device notifications, with declared pipelines that
 * count and page notifications by category inside an inclusive timestamp window, plus lookup and
 * delete by notification id.
 */
package com.qualadex.onesait.notification.repositories.mongodb;

import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.dto.CountResult;

import java.util.List;

import org.springframework.data.mongodb.repository.Aggregation;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface NativeDeviceNotificationRepository extends MongoRepository<NativeDeviceNotification, String> {

    /**
     * The list is empty when nothing matches, since $count then outputs no document.
     */
    @Aggregation(pipeline = {"{ $match: { 'categories': ?0, 'timestamp': { $gte: ?1, $lte: ?2 } } }",
            "{ $count: 'totalCount' }"})
    List<CountResult> countByCategory(String category, long startTimestamp, long endTimestamp);

    /**
     * Placeholders bind by parameter position, so ?1 is skip, ?2 limit and ?3 and ?4 the window;
     * reordering the method's arguments changes the query.
     */
    @Aggregation(pipeline = {"{ $match: { 'categories': ?0 , 'timestamp': { $gte: ?3, $lte: ?4 }} }",
            "{ $sort: { 'timestamp': 1 } }",
            "{ $skip: ?1 }",
            "{ $limit: ?2 }"})
    List<NativeDeviceNotification> findByCategory(String category, int skip, int limit, long startTimestamp, long endTimestamp);

    NativeDeviceNotification findByNotificationId(String notificationId);

    void deleteByNotificationId(String notificationId);

}
