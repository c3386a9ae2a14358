/*
 * Receives the secure store, retrieve, search and delete HTTP requests and hands each to
 * SecureServiceBase. The v2 routes take JSON bodies: a single SecureInput, lists for bulk store
 * and retrieve, or a SecureDeleteRequest, plus a multipart variant for files. The v1 routes take
 * query parameters, a plain-text body or a multipart file, and pass the individual values to
 * overloaded service methods. The v1 store and search calls pass the fixed user string "system".
 * Several endpoints share a path and are told apart by request Content-Type through each mapping's
 * consumes attribute.
 */
package com.velremex.web;

import com.velremex.log.Log;
import com.velremex.model.DataType;
import com.velremex.model.SecureDeleteRequest;
import com.velremex.model.SecureInput;
import com.velremex.model.TitaniamResponse;
import com.velremex.service.ESClient;
import com.velremex.service.SecureServiceBase;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Validated
@RestController
public class SecureStoreController {

	private final static Log log = Log.getLogger(SecureStoreController.class);

	@Autowired
	private SecureServiceBase secureServiceBase;

	/**
	 * 
	 * @param secureInput
	 * @return TitaniamResponse
	 */
	@PostMapping(value = { "/secure/store/v2", "/v2/secure/store" }, consumes = MediaType.APPLICATION_JSON_VALUE)
	public TitaniamResponse store(@RequestBody SecureInput secureInput) {
		// Shares both v2 store paths with secureFile: Spring routes application/json bodies here
		// and multipart/form-data requests to secureFile.
		return secureServiceBase.store(secureInput);
	}

	/**
	 * provide an option to pass array of store request through Json Syntax
	 * 
	 * @param secureInputs
	 * @return List<TitaniamResponse>
	 */
	@PostMapping(value = "/v2/secure/store/bulk", consumes = MediaType.APPLICATION_JSON_VALUE)
	public List<TitaniamResponse> bulkStore(@RequestBody List<SecureInput> secureInputs) {
		// The whole JSON array is bound to one list and passed over in a single call, so per-item
		// handling is left to the service.
		return secureServiceBase.bulkStore(secureInputs);
	}

	/**
	 * provide an option to pass array of retrieve request through Json Syntax
	 * 
	 * @param secureInputs
	 * @return List<TitaniamResponse>
	 */
	@PostMapping(value = "/v2/secure/retrieve/bulk", consumes = MediaType.APPLICATION_JSON_VALUE)
	public List<TitaniamResponse> bulkRetrieve(@RequestBody List<SecureInput> secureInputs) {
		return secureServiceBase.bulkRetrieve(secureInputs);
	}

	/**
	 * @param secureInput
	 * @param file
	 * @return TitaniamResponse
	 * @throws Exception
	 */
	@PostMapping(value = { "/secure/store/v2", "/v2/secure/store" }, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public TitaniamResponse secureFile(@RequestPart SecureInput secureInput, @RequestPart("file") MultipartFile file)
			throws Exception {
		// @RequestPart parts are required by default, so a request missing either the secureInput
		// part or the file part fails before the service is called.
		return secureServiceBase.storeFile(secureInput, file);
	}

	/**
	 * 
	 * @param secureInput
	 * @return TitaniamResponse
	 */
	@PostMapping(value = { "/secure/retrieve/v2", "/v2/secure/retrieve" }, consumes = MediaType.APPLICATION_JSON_VALUE)
	public TitaniamResponse retrieve(@RequestBody SecureInput secureInput) {
		// Accepts only JSON; a body of any other content type does not match this mapping.
		return secureServiceBase.retrieve(secureInput);
	}

	/**
	 * @param secureInput
	 * @return TitaniamResponse
	 */
	@PostMapping(value = { "/secure/search/v2",
			"/v2/secure/search" }, consumes = MediaType.APPLICATION_JSON_VALUE)
	public TitaniamResponse search(@RequestBody SecureInput secureInput) {
		return secureServiceBase.search(secureInput);
	}

	@DeleteMapping(value = { "/secure/delete/v2", "/v2/secure/delete" }, consumes = MediaType.APPLICATION_JSON_VALUE)
	public List<TitaniamResponse> delete(@RequestBody SecureDeleteRequest secureDeleteRequest) {
		// This DELETE route reads its input from a JSON request body rather than from query
		// parameters.
		return secureServiceBase.delete(secureDeleteRequest);
	}

	/**
	 * @param dataType
	 * @param fieldName
	 * @param securityType
	 * @param fields
	 * @param value
	 * @return TitaniamResponse
	 */
	@PostMapping({ "/secure/store", "/secure/store/v1" })
	public TitaniamResponse secureString(
			@RequestParam(name = "data_type", required = false, defaultValue = "keyword") String dataType,
			@RequestParam(name = "field_name", required = false) String fieldName,
			@RequestParam(name = "security_type", required = false, defaultValue = "aes") String securityType,
			@RequestParam(name = "fields", required = false) List<String> fields,
			@RequestParam(name = "value") @NotBlank(message = "value param must not be blank") String value) {

		// Chosen for /secure/store requests whose content type is neither text/plain nor
		// multipart, so the secret travels in the value query parameter. A blank value is rejected
		// by @NotBlank through class-level @Validated before this line. data_type defaults to
		// keyword and security_type to aes.
		return secureServiceBase.store(value, fieldName, dataType, securityType, "system", fields);

	}

	/**
	 * @param dataType
	 * @param fieldName
	 * @param securityType
	 * @param fields
	 * @param value
	 * @return TitaniamResponse
	 */
	@PostMapping(value = { "/secure/store", "/secure/store/v1" }, consumes = MediaType.TEXT_PLAIN_VALUE)
	public TitaniamResponse secureJson(
			@RequestParam(name = "data_type", required = false, defaultValue = "keyword") String dataType,
			@RequestParam(name = "field_name", required = false) String fieldName,
			@RequestParam(name = "security_type", required = false, defaultValue = "aes") String securityType,
			@RequestParam(name = "fields", required = false) List<String> fields,
			@RequestBody @NotBlank(message = "value param must not be blank") String value) {
		// Chosen for text/plain requests: the whole body is the value, and the same defaults and
		// the same service overload as secureString apply.
		return secureServiceBase.store(value, fieldName, dataType, securityType, "system", fields);

	}

	/**
	 * @param dataType
	 * @param fieldName
	 * @param securityType
	 * @param file
	 * @return TitaniamResponse
	 * @throws Exception
	 */
	@PostMapping(value = { "/secure/store", "/secure/store/v1" }, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public TitaniamResponse secureMultiPart(
			@RequestParam(name = "type", required = false, defaultValue = "base64") String dataType,
			@RequestParam(name = "fieldName", required = false) String fieldName,
			@RequestParam(name = "securityType", required = false, defaultValue = "aes") String securityType,
			@RequestParam("file") MultipartFile file) throws Exception {
		// Only base64 is accepted, compared case-insensitively with DataType.BASE64's type string,
		// so omitting type passes through its default. The parameter names here are type,
		// fieldName and securityType, not the snake_case names used by the other v1 store routes.
		if (!dataType.toLowerCase().equals(DataType.BASE64.type())) {
			throw new AppArgumentException(ErrorCode.INVALID_VALUE, "Datatype should be base64 for multipart data");
		}
		// An empty upload is rejected before its bytes are read, so the service never receives a
		// zero-length array from this route.
		if (file.isEmpty()) {
			throw new AppArgumentException(ErrorCode.NULL_VALUE, "Input file is empty");
		}
		// Reads the whole file into memory. An empty fields list is passed because this route
		// takes no fields parameter.
		byte[] fileBytes = file.getBytes();
		return secureServiceBase.store(fileBytes, fieldName, dataType, securityType, "system",
				Collections.<String>emptyList());
	}

	@GetMapping({ "/secure/retrieve", "/secure/retrieve/v1" })
	public TitaniamResponse retrieveGet(
			@RequestParam(name = "view", required = false, defaultValue = "masked") String viewType,
			@RequestParam(name = "guid") @NotBlank(message = "guid param must not be blank") String guid,
			@RequestParam(name = "value", required = false) String value,
			@RequestParam(name = "field_name", required = false) String fieldName,
			@RequestParam(name = "data_type", required = false) String dataType) {
		// Only guid is required. value, field_name and data_type stay null when absent, and view
		// defaults to masked. Unlike the v1 store and search calls, no user string is passed.
		return secureServiceBase.retrieve(guid, value, fieldName, viewType, dataType);
	}

	@GetMapping({ "/secure/search", "/secure/search/v1" })
	public TitaniamResponse searchGet(@RequestParam("search_type") String searchType,
			@RequestParam(name = "data_type", required = false, defaultValue = "keyword") String dataType,
			@RequestParam(name = "view", required = false, defaultValue = "masked") String viewType,
			@RequestParam(name = "field_name", required = false) String fieldName,
			@RequestParam(name = "value", required = false) String value,
			@RequestParam(name = "gt", required = false) String greaterThan,
			@RequestParam(name = "lt", required = false) String lesserThan,
			@RequestParam(name = "gte", required = false) String greaterThanEqualTo,
			@RequestParam(name = "lte", required = false) String lesserThanEqualTo,
			@RequestParam(name = "from", required = false, defaultValue = "0") @Min(ESClient.MIN_FROM) @Max(ESClient.MAX_FROM) int from,
			@RequestParam(name = "size", required = false, defaultValue = "10") @Min(ESClient.MIN_SIZE) @Max(ESClient.MAX_SIZE) int size) {

		// search_type is required. from and size default to 0 and 10 and must lie within
		// ESClient's MIN and MAX constants, which method validation checks before this call. The
		// gt, lt, gte and lte bounds are passed as strings, null when absent, and the service
		// decides how they combine with search_type.
		return secureServiceBase.search(value, fieldName, dataType, searchType, viewType, "system", greaterThan,
				lesserThan, greaterThanEqualTo, lesserThanEqualTo, from, size);
	}

}
