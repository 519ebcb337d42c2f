/*
 * Builds and runs a native SQL query that finds subscriptions by tag name and value pattern. Each
 * map entry gets its own join of subscription_tag under alias t0, t1 and so on, plus a clause that
 * binds name and value parameters numbered the same way. The strict flag joins the clauses with
 * AND, otherwise with OR.
 */
package com.qualadex.onesait.notification.repositories;

import com.qualadex.onesait.notification.model.Subscription;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class DynamicSubscriptionRepository {

    @PersistenceContext
    private EntityManager entityManager;

    private static final String BASE_QUERY =  "SELECT DISTINCT s.* FROM subscriptions s";
    private static final String JOIN_QUERY = " JOIN subscription_tag %s ON s.id = %s.subscription_id ";

    public List<Subscription> findByDynamicConditions(Map<String, String> conditions, boolean extrictSubscription) {

        StringBuilder queryJoinBuilder = new StringBuilder(BASE_QUERY);
        // No conditions means no WHERE clause, so every subscription is returned.
        StringBuilder queryBuilder = new StringBuilder(conditions.isEmpty() ? "" : " WHERE ");

        if (!conditions.isEmpty()) {
            String conditionString = conditions.keySet().stream()
                    .map(key -> {
                        // The alias number is the key's position in key iteration order, which the
                        // binding loop below repeats through entrySet; for {color=red, size=*}
                        // color gets t0 and size gets t1. The join is appended as a side effect
                        // here, before the query text is read.
                        int index = new ArrayList<>(conditions.keySet()).indexOf(key);
                        queryJoinBuilder.append(String.format(JOIN_QUERY, "t" + index, "t" + index));
                        return String.format("(t%d.name = :name%d AND (t%d.value REGEXP :value%d OR t%d.wildcard))", index, index, index, index, index);
                    })
                    .collect(Collectors.joining(extrictSubscription ? " AND " : " OR "));
            queryBuilder.append(conditionString);
        }

        Query query = entityManager.createNativeQuery(queryJoinBuilder.toString() + queryBuilder.toString(), Subscription.class);

        int index = 0;
        for (Map.Entry<String, String> entry : conditions.entrySet()) {
            query.setParameter("name" + index, entry.getKey());
            // A bare * becomes the regex .*, which matches any value.
            query.setParameter("value" + index, entry.getValue().equals("*") ? ".*" : entry.getValue());
            index++;
        }

        return query.getResultList();
    }
}
