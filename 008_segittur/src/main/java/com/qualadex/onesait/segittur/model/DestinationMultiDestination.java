/*
 * Joins a parent Destination to a child Destination; both foreign keys are required, and this
 * entity owns them, since both Destination collections are mappedBy these fields.
 */
package com.qualadex.onesait.segittur.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "DESTINO_MULTIDESTINO")
public class DestinationMultiDestination extends BaseEntity {
	
	public DestinationMultiDestination() {
	}

	// Back side of Destination.childRelations: left out of JSON and set from it when read.
	@ManyToOne
	@JoinColumn(name = "destino_padre", referencedColumnName = "id", nullable = false)
	@JsonBackReference
	private Destination parentDestination;
	
	/**
	 * Not a back reference, so each link writes the full child Destination into JSON, including
	 * that child's own childRelations.
	 */
	@ManyToOne
	@JoinColumn(name = "destino_hijo", referencedColumnName = "id", nullable = false)
	private Destination childDestination;

	public Destination getParentDestination() {
		return parentDestination;
	}

	public void setParentDestination(Destination parentDestination) {
		this.parentDestination = parentDestination;
	}

	public Destination getChildDestination() {
		return childDestination;
	}

	public void setChildDestination(Destination childDestination) {
		this.childDestination = childDestination;
	}



	
}
