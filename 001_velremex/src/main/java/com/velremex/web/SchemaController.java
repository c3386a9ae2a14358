/*
 * Stores, lists, reads and deletes schemas identified by a name and a version. All calls go to
 * SchemaService except listing, which reads SchemaRepository directly. Only the store endpoint
 * constrains its path variables. Class-level @Validated enables Spring method validation, which
 * rejects a bad name or version before schemaService.store runs.
 */
package com.velremex.web;

import com.velremex.model.Schema;
import com.velremex.model.TitaniamResponse;
import com.velremex.schema.SchemaRepository;
import com.velremex.service.SchemaService;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
public class SchemaController {

	@Autowired
	private SchemaService schemaService;

	@Autowired
	private SchemaRepository schemaRepository;

	/**
	 * The name must be 5 to 50 letters, digits or underscores. The version must be 3 to 10
	 * characters made of up to three dot-separated numeric parts, and the last part may be *. For
	 * example, 1.0 and 2.1.* pass, 1 fails the size rule, and v1.0 fails the pattern.
	 */
	@PostMapping("/schema/{name}/{version}")
	public TitaniamResponse storeSchema(
			@Size(min = 5, max = 50, message = "Name must be between 5 and 50 characters") @Pattern(regexp = "[A-Za-z0-9_]+", message = "Name should contains only letters, numbers and underscore") @PathVariable String name,
			@Size(min = 3, max = 10, message = "Version must be between 3 and 10 characters") @Pattern(regexp = "^(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)$", message = "Version should contains only numbers and dot") @PathVariable String version,
			@RequestBody Schema schema) {
		Schema response = schemaService.store(name, version, schema);
		return new TitaniamResponse(response);
	}

	@GetMapping("/schemas")
	public TitaniamResponse getAllSchema() {
		// Listing reads the repository directly and applies no name or version filter.
		return new TitaniamResponse(schemaRepository.findAllSchemas());
	}

	@GetMapping("/schema/{name}/{version}")
	public TitaniamResponse readSchema(@PathVariable String name,@PathVariable String version) throws Exception {		
		Schema response = schemaService.findSchemaByName(name,version);
		return new TitaniamResponse(response);
	}

	@DeleteMapping("/schema/{name}/{version}")
	public TitaniamResponse deleteSchema(@PathVariable String name,@PathVariable String version) {
		schemaService.delete(name,version);
		// The success response is itself passed as the argument of another TitaniamResponse, so
		// the status and message arrive nested inside the outer response.
		return new TitaniamResponse(new TitaniamResponse("SUCCESS", "Deleted Successfully"));
	}

}
