/*
 * Lombok-backed holder for a list of users plus total, page, totalPages and size values, offering
 * accessors, a builder and constructors.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
public class UsersWrapper<T extends User> {
	List<User> users;
	long total;
	int page;
	int totalPages;
	long size;
}
