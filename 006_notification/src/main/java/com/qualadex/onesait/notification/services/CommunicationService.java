/*
 * Declares create-or-update, listing, lookup and deletion of communication records, the last two
 * keyed by a type string.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.dto.CommunicationDTO;

import java.util.List;

public interface CommunicationService {
	CommunicationDTO createOrUpdate(CommunicationDTO communicationDTO);

	List<CommunicationDTO> list();

	CommunicationDTO get(String type);

	void delete(String type);
}
