/*
 * Holds login credentials and a licence key read from JSON; Lombok supplies accessors, equality,
 * text form and constructors.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LoginRequest
{	
	/**
	 * Key names must match the incoming JSON exactly.
	 */
	@JsonProperty("emailOrphone")
	private String emailOrphone;
	
	@JsonProperty("password")
	private String password;
	
	@JsonProperty("licenceKey")
	private String licenceKey;
}
