/*
 * Stores communication records through the repository and converts between entities and DTOs with
 * the shared converter instance. Reads look a record up by type ignoring case, which lets
 * createOrUpdate reuse an existing record's id so that the save becomes an update. Deletion is a
 * separate repository call by type.
 */
package com.qualadex.onesait.notification.services.impl;

import com.qualadex.onesait.notification.converter.CommunicationConverter;
import com.qualadex.onesait.notification.dto.CommunicationDTO;
import com.qualadex.onesait.notification.exception.RestException;
import com.qualadex.onesait.notification.model.Communication;
import com.qualadex.onesait.notification.repositories.CommunicationRepository;
import com.qualadex.onesait.notification.services.CommunicationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class CommunicationServiceImpl implements CommunicationService {

	@Autowired
	private CommunicationRepository communicationRepository;

	@Override
	public CommunicationDTO createOrUpdate(CommunicationDTO communicationDTO) {

		// Copying the stored id onto the incoming DTO makes the save overwrite the matched record
		// instead of inserting a second one, e.g. saving type "EMAIL" while "email" exists updates
		// that record. The caller's DTO is modified as a side effect.
		Communication comm = communicationRepository.findByTypeIgnoreCase(communicationDTO.getType());
		if (comm != null) {
			communicationDTO.setId(comm.getId());
		}
		comm = communicationRepository.save(CommunicationConverter.INSTANCE.toEntity(communicationDTO));

		return CommunicationConverter.INSTANCE.toDTO(comm);
	}

	@Override
	public List<CommunicationDTO> list() {
		return communicationRepository.findAll().stream().map(c -> CommunicationConverter.INSTANCE.toDTO(c)).toList();
	}

	@Override
	public CommunicationDTO get(String communicationType) {
		Communication comm = communicationRepository.findByTypeIgnoreCase(communicationType);
		// An unknown type is reported as a RestException carrying status 404.
		if (comm == null) {
			throw new RestException("No communication found of type " + communicationType, HttpStatus.NOT_FOUND.value());
		}
		return CommunicationConverter.INSTANCE.toDTO(comm);
	}

	@Override
	public void delete(String communicationType) {
		// Unlike get, there is no existence check: the type goes straight to the repository.
		communicationRepository.deleteByType(communicationType);
	}

}
