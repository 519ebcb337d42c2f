package com.qualadex.onesait.segittur.services.impl;

import com.qualadex.onesait.segittur.converter.ServiceConverter;
import com.qualadex.onesait.segittur.dto.DestinationServiceWrapper;
import com.qualadex.onesait.segittur.dto.ServiceDestination;
import com.qualadex.onesait.segittur.exception.RestException;
import com.qualadex.onesait.segittur.model.Destination;
import com.qualadex.onesait.segittur.model.DestinationService;
import com.qualadex.onesait.segittur.repositories.DestinationRepository;
import com.qualadex.onesait.segittur.repositories.ServiceRepository;
import com.qualadex.onesait.segittur.services.ServicesService;

import jakarta.transaction.Transactional;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Maps service DTOs to and from entities, filters and sorts service lists in memory, and pages the
 * destinations linked to one service.
 */
@Service
public class ServicesServiceImpl implements ServicesService {

	@Autowired
	private ServiceRepository serviceRepository;

	@Autowired
	private DestinationRepository destinationRepository;

	@Override
	public com.qualadex.onesait.segittur.dto.Service create(
			com.qualadex.onesait.segittur.dto.Service service) {
		// The caller's DTO is returned as passed in. It is not a mapping of the saved entity.
		com.qualadex.onesait.segittur.model.Service s = ServiceConverter.INSTANCE
				.serviceToService(service);
		serviceRepository.save(s);
		return service;
	}

	/**
	 * An unknown identifier gives a 404 rather than null.
	 */
	@Override
	public com.qualadex.onesait.segittur.dto.Service service(
			String serviceIdentifier) {
		com.qualadex.onesait.segittur.model.Service service = serviceRepository
				.findByIdentifier(serviceIdentifier);
		if (service == null) {
			throw new RestException("Service " + serviceIdentifier
					+ " does not exist", 404);
		}
		return ServiceConverter.INSTANCE.serviceToServiceDto(service);

	}

	/**
	 * An unknown identifier gives a 404. Nothing is deleted in that case.
	 */
	@Override
	public void delete(String serviceIdentifier) {
		com.qualadex.onesait.segittur.model.Service service = serviceRepository
				.findByIdentifier(serviceIdentifier);
		if (service == null) {
			throw new RestException("Service " + serviceIdentifier
					+ " does not exist", 404);
		}
		serviceRepository.delete(service);
	}

	@Override
	public List<com.qualadex.onesait.segittur.dto.Service> getFilteredServices(
			List<String> serviceIdentifiers,
			List<String> destinationIdentifiers, String sortBy) {

		// Check if 'sortBy' has a valid value
		List<String> validSortOptions = Arrays.asList("serviceId",
				"mostPopular", "leastPopular", "");
		// The empty string is accepted and falls through to the default order. A null sortBy is
		// not in the list, so it gets a 400 here and never reaches the switch, which would throw
		// on null.
		if (!validSortOptions.contains(sortBy)) {
			throw new RestException(
					"Invalid sortBy value. Allowed values: serviceId, mostPopular, leastPopular.",
					400);
		}

		// Query services based on parameters
		List<com.qualadex.onesait.segittur.model.Service> services = serviceRepository
				.findAllFiltered(
						serviceIdentifiers.isEmpty() ? null : serviceIdentifiers,
						destinationIdentifiers.isEmpty() ? null
								: destinationIdentifiers);

		// Check if services list is empty or null
		if (services == null || services.isEmpty()) {
			// This is an immutable list, while the other path returns the list built by the
			// stream, so callers should not modify the result.
			return Collections.emptyList();
		}

		// Transform the Service entities to Service DTOs and sort them
		List<com.qualadex.onesait.segittur.dto.Service> serviceDTOs = services
				.stream().map(service -> {

					// Create a new Service DTO from the result of the query
					com.qualadex.onesait.segittur.dto.Service dto = new com.qualadex.onesait.segittur.dto.Service();
					// Fields are copied by hand. Destinations are built separately below from the
					// join set.
					dto.setId(service.getId());
					dto.setIdentifier(service.getIdentifier());
					dto.setCode(service.getCode());
					dto.setKpi1(service.getKpi1());
					dto.setKpi2(service.getKpi2());
					dto.setKpi3(service.getKpi3());
					dto.setUrlImage(service.getUrlImage());
					dto.setDescription(service.getDescription());
					dto.setUrlBackoffice(service.getUrlBackoffice());
					dto.setActive(service.isActive());
					dto.setHeritable(service.isHeritable());
					dto.setAdditionalProperties(service
							.getAdditionalProperties());

					// Info of all the related destinations
					Set<DestinationService> destinationServices = Optional
							.ofNullable(service.getDestinationServices())
							.orElse(Collections.emptySet());

					// Create a new list of objects with the required data
					List<com.qualadex.onesait.segittur.dto.Service.DestinationInfo> destinationInfos = destinationServices
							.stream()
							.map(ds -> ds.getDestination() == null ?
									// Placeholder entry when the destination is missing
									new com.qualadex.onesait.segittur.dto.Service.DestinationInfo(
											null, null, "---", null) :
									new com.qualadex.onesait.segittur.dto.Service.DestinationInfo(
											ds.getDestination().getId(),
											ds.getDestination().getIdentifier(),
											ds.getDestination().getName(),
											ds.getDestination().getCreatedAt()))
							.collect(Collectors.toList());

					// Set the updated list in the ServiceDto destinations field
					dto.setDestinations(destinationInfos);

					return dto;
				})
				// Default sort by service code
				.sorted(Comparator
						.comparing(
								com.qualadex.onesait.segittur.dto.Service::getCode))
				.collect(Collectors.toList());

		// Dynamic sorting (in-memory) based on sortBy parameter

		switch (sortBy) {
		// This matches the default order already applied, so the list comes back unchanged. A null
		// code throws NullPointerException in the default sort, before this point.
		case "serviceId":
			serviceDTOs.sort(Comparator.comparing(
					com.qualadex.onesait.segittur.dto.Service::getCode));
			break;
		// List.sort is stable, so services with the same destination count keep their code order.
		// For example, counts 1, 3, 3 become 3, 3, 1. Sizes are never negative, so the negation
		// cannot overflow.
		case "mostPopular":
			serviceDTOs.sort(Comparator
					.comparingInt(s -> -s.getDestinations().size()));
			break;
		case "leastPopular":
			serviceDTOs.sort(Comparator
					.comparingInt(s -> s.getDestinations().size()));
			break;
		// Keep the default sort by service code
		default:
			// Reached only for "", because other values were rejected above.
			break;
		}

		return serviceDTOs;
	}

	/**
	 * Returns one page of destinations linked to the service, with contract dates for that
	 * service. The page number in the response is 1-based.
	 */
	@Override
	@Transactional
	public DestinationServiceWrapper getDestinationsByServiceIdentifier(
			Map<String, Object> filterRequest, String serviceIdentifier,
			Pageable pageable) {
		if (filterRequest == null) {
			filterRequest = Collections.emptyMap();
		}

		// Extract the page number from filterRequest, or use the value from
		// pageable
		Integer pageFromRequest = (Integer) filterRequest.getOrDefault("page",
				null);
		// "page" and "size" must be Integer instances. Any other type fails the cast with
		// ClassCastException.
		Integer sizeFromRequest = (Integer) filterRequest.getOrDefault("size",
				null);

		// Determine the actual page number
		int pageNumber;
		// The upper bound keeps pageNumber + 1 in the response from overflowing.
		if (pageFromRequest != null) {
			// Validate the page number from the request
			if (pageFromRequest < 0
					|| pageFromRequest > Integer.MAX_VALUE - 1) {
				throw new RestException(
						"Invalid page number. It must be between 0 and "
								+ (Integer.MAX_VALUE - 1),
						400);
			}
			pageNumber = pageFromRequest;
		} else {
			// Use page number from pageable object
			pageNumber = pageable.getPageNumber();
		}

		// Determine the actual page size
		int pageSize = (sizeFromRequest != null) ? sizeFromRequest
				: pageable.getPageSize();

		// Extract sort criteria from the request, defaulting to name ascending
		String sortBy = (String) filterRequest.getOrDefault("sortBy",
				"nameAsc");
		// PageRequest.of rejects a page below 0 or a size below 1 with IllegalArgumentException.
		// The size is not range-checked before this. Sorting is not in the PageRequest; sortBy
		// goes to the query as a separate argument.
		Pageable actualPageable = PageRequest.of(pageNumber, pageSize);

		String nameLike = (String) filterRequest.getOrDefault("nameLike",
				null);
		String autonomousCommunity = (String) filterRequest.getOrDefault(
				"autonomousCommunity", null);
		// The cast is unchecked, so element types are not verified here.
		List<String> provinces = (List<String>) filterRequest
				.getOrDefault("provinces", null);

		// The format is built per call. Parsing is lenient by default, so out-of-range fields roll
		// over instead of failing. It uses the JVM default time zone and ignores trailing text.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		Date startDate = null;
		Date endDate = null;

		// Check if service exists
		com.qualadex.onesait.segittur.model.Service existingService = serviceRepository
				.findByIdentifier(serviceIdentifier);
		// This gives a 400, unlike the 404 for unknown identifiers elsewhere in this class.
		if (existingService == null) {
			throw new RestException("Service Identifier not exist", 400);
		}

		// Parse the dates if present
		try {
			// A key present with a null value throws NullPointerException on toString, not the 400
			// below.
			startDate = filterRequest.containsKey("startContractDate")
					? dateFormat.parse(
							filterRequest.get("startContractDate").toString())
					: null;
			endDate = filterRequest.containsKey("endContractDate")
					? dateFormat.parse(
							filterRequest.get("endContractDate").toString())
					: null;
		} catch (ParseException e) {
			throw new RestException(
					"Invalid date format. Expected format: yyyy-MM-dd'T'HH:mm:ss",
					400);
		}

		Page<Destination> destinationsList = destinationRepository
				.findDestinationByServiceWithPagination(serviceIdentifier,
						nameLike, autonomousCommunity, provinces, startDate,
						endDate, sortBy, actualPageable);

		// getSize is the requested page size, not the number of destinations on this page.
		long totalElements = destinationsList.getTotalElements();
		int totalPages = destinationsList.getTotalPages();
		int size = destinationsList.getSize();

		List<ServiceDestination> serviceDestinations = new ArrayList<>();

		// Iterate over Destination and map to ServiceDestination
		for (Destination dest : destinationsList) {
			ServiceDestination destinationDto = new ServiceDestination();
			destinationDto.setId(dest.getId());
			destinationDto.setIdentifier(dest.getIdentifier());
			destinationDto.setName(dest.getName());
			destinationDto.setAutonomousCommunity(dest.getAutonomousCommunity());
			destinationDto.setProvince(dest.getProvince());

			// Matching on the service identifier ignores case. If several links match, only the
			// first is used.
			Set<DestinationService> destinationServices = dest
					.getDestinationServices();

			// Find the matching destination service based on serviceIdentifier
			DestinationService matchingService = destinationServices.stream()
					.filter(service -> service.getService().getIdentifier()
							.equalsIgnoreCase(serviceIdentifier))
					.findFirst().orElse(null);

			// If matchingService is found, populate contract dates
			if (matchingService != null) {
				destinationDto.setContractDate(matchingService.getHiringDate());

				// Check if the state is 'EN_BORRADO' and set contractEndDate accordingly
				if (matchingService.getState().equals(DestinationService.State.EN_BORRADO)) {
					destinationDto.setContractEndDate(matchingService.getUpdatedAt());
				}

			} else {
				// If no matching service is found, set contractDate to null
				destinationDto.setContractDate(null);
			}

			// Add the populated ServiceDestination to the list
			serviceDestinations.add(destinationDto);
		}

		// Spring pages start at 0, so the response page is pageNumber + 1.
		return DestinationServiceWrapper.builder()
				.destinationService(serviceDestinations).total(totalElements)
				.page(pageNumber + 1) // Page number starts from 0 in Spring
				.totalPages(totalPages).size(size).build();
	}
}
