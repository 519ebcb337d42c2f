/*
 * Queries the Notification collection in MongoDB through aggregation pipelines built from optional
 * filters. The paged search and its count share one private builder, which turns the field map and
 * the non-null filters into a single $match of ANDed criteria with an inclusive timestamp window.
 * The pipeline then ends either in a $count stage or in an ascending timestamp sort followed by
 * skip and limit. A second overload matches every map entry exactly and returns all hits sorted by
 * timestamp, without paging.
 */
package com.qualadex.onesait.notification.repositories.mongodb;

import com.qualadex.onesait.notification.model.mongodb.Notification;
import com.qualadex.onesait.notification.model.mongodb.dto.CountResult;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

@Repository
public class DynamicNotificationRepository {
    public static final String NOTIFICATION = "Notification";
    public static final String TIMESTAMP = "timestamp";
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * skip and limit are passed along but the count pipeline does not use them, so the total
     * covers every match.
     */
    public CountResult countNotificationsMatching(Map<String, String> matchingFields, String subscriberId, Boolean acknowledged, String notificationState, int skip,
                                                  int limit, long startTimestamp, long endTimestamp) {

        AggregationResults<CountResult> result = mongoTemplate.aggregate(aggregate(matchingFields, subscriberId, acknowledged, notificationState, skip,
                limit, startTimestamp, endTimestamp, true), NOTIFICATION, CountResult.class);

        // $count outputs no document when nothing matches, so the missing result is turned into a
        // count of zero.
        return result.getUniqueMappedResult() != null ? result.getUniqueMappedResult() : CountResult.builder().totalCount(0).build();
    }

    public List<Notification> findNotificationsMatching(Map<String, String> matchingFields, String subscriberId, Boolean acknowledged,
                                                        String notificationState, int skip, int limit, long startTimestamp, long endTimestamp) {

        AggregationResults<Notification> result = mongoTemplate.aggregate(aggregate(matchingFields, subscriberId, acknowledged, notificationState, skip,
                limit, startTimestamp, endTimestamp, false), NOTIFICATION, Notification.class);

        return result.getMappedResults();
    }

    private Aggregation aggregate(Map<String, String> matchingFields, String subscriberId, Boolean acknowledged, String notificationState, int skip,
                                  int limit, long startTimestamp, long endTimestamp, boolean isCountQuery) {

        // title and message are matched case-insensitively as regular expressions, other fields exactly
        List<Criteria> criteriaList = matchingFields.entrySet().stream()
                .map(entry -> {
                    // The value is used as an unanchored pattern, so a title value of alert
                    // matches any title containing Alert or ALERT.
                    if ("title".equals(entry.getKey()) || "message".equals(entry.getKey())) {
                        return Criteria.where(entry.getKey()).regex(entry.getValue(), "i");
                    } else {
                        return Criteria.where(entry.getKey()).is(entry.getValue());
                    }
                })
                .collect(Collectors.toList());

        // The list is appended to here, so it has to stay modifiable, unlike the Stream.toList
        // result in the overload further down. A null filter adds no criterion, so a null
        // acknowledged leaves that field unfiltered.
        if (subscriberId != null) {
            criteriaList.add(Criteria.where("subscriberId").is(subscriberId));
        }

        if (acknowledged != null) {
            criteriaList.add(Criteria.where("acknowledged").is(acknowledged));
        }

        if (notificationState != null) {
            criteriaList.add(Criteria.where("notificationState").is(notificationState));
        }

        // Both bounds are inclusive and this criterion is always added, so startTimestamp 100 and
        // endTimestamp 200 keep timestamps 100 through 200, and a caller must pass a real window.
        criteriaList.add(Criteria.where(TIMESTAMP).lte(endTimestamp).gte(startTimestamp));

        if (isCountQuery) {
            return Aggregation.newAggregation(
                    Aggregation.match(new Criteria().andOperator(criteriaList)),
                    Aggregation.count().as("totalCount")
            );
        } else {
            // Sorting before skip and limit makes pages follow timestamp order; skip 20 with limit
            // 10 returns the 21st to 30th matching notifications.
            return Aggregation.newAggregation(
                    Aggregation.match(new Criteria().andOperator(criteriaList)),
                    Aggregation.sort(Sort.by(TIMESTAMP).ascending()),
                    Aggregation.skip(skip),
                    Aggregation.limit(limit)
            );
        }
    }

    public List<Notification> findNotificationsMatching(Map<String, Object> matchingFields) {

        AggregationResults<Notification> result = mongoTemplate.aggregate(aggregate(matchingFields), NOTIFICATION, Notification.class);

        return result.getMappedResults();
    }

    private Aggregation aggregate(Map<String, Object> matchingFields) {

        List<Criteria> criteriaList = matchingFields.entrySet().stream().map(entry -> Criteria.where(entry.getKey()).is(entry.getValue())).toList();

        return Aggregation.newAggregation(
                Aggregation.match(new Criteria().andOperator(criteriaList)),
                Aggregation.sort(Sort.by(TIMESTAMP).ascending())
        );
    }
}
