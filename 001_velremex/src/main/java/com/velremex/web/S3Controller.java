/*
 * Stores and retrieves JSON and NDJSON documents in S3, passing the data through CryptoService on
 * the way in and on the way out. Store endpoints tangle the request body, write it under the file
 * name and return a presigned URL for that object. Retrieve endpoints fetch the stored tangled
 * content and untangle it before returning it. Schema-based variants add a schema name and a
 * version: the schema name goes to both the storage and the crypto calls, while the version goes
 * only to the crypto calls.
 */
package com.velremex.web;

import com.velremex.model.TitaniamResponse;
import com.velremex.service.AWSS3Service;
import com.velremex.service.CryptoService;
import com.velremex.service.SchemaService;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class S3Controller {

	@Autowired
	private SchemaService schemaService;

	@Autowired
	private CryptoService cryptoService;

	@Autowired
	private AWSS3Service awsS3Service;

	/**
	 * The {fileName} variable matches only the part before the literal .json, so the suffix is
	 * appended again. For example, POST /store/orders.json writes and signs the key orders.json.
	 */
	@PostMapping("/store/{fileName}.json")
	public TitaniamResponse storeJSON(@PathVariable String fileName, @RequestBody List<Map<String, String>> requestJson)
			throws Exception {

		fileName = fileName + ".json";
		// Tangling happens before the write, so S3 receives only the tangled form. The same name
		// is used for storeData and the presigned URL, so the link points at the object just
		// written.
		List<Map<String, String>> tangledResponse = cryptoService.getTangleKeywordsForS3JSON(requestJson);
		awsS3Service.storeData(fileName, tangledResponse);
		URL s3URL = awsS3Service.generatePresignedUrlForDataPath(fileName);
		return new TitaniamResponse(s3URL.toString());
	}

	@PostMapping("/store/{fileName}.ndjson")
	public TitaniamResponse storeNDJSON(@PathVariable String fileName, @RequestBody String requestJson)
			throws Exception {
		fileName = fileName + ".ndjson";
		String tangledResponse = cryptoService.getTangleKeywordsForS3NDJSON(requestJson);
		awsS3Service.storeData(fileName, tangledResponse);
		URL s3URL = awsS3Service.generatePresignedUrlForDataPath(fileName);
		return new TitaniamResponse(s3URL.toString());
	}

	/**
	 * Returns the untangled rows wrapped in a TitaniamResponse; the NDJSON retrieve below returns
	 * a bare string instead.
	 */
	@GetMapping("/retrieve/{fileName}.json")
	public TitaniamResponse retrieveJSON(@PathVariable String fileName) throws Exception {
		fileName = fileName + ".json";
		List<Map<String, String>> tangledRequest = awsS3Service.fetchJSONData(fileName);
		List<Map<String, String>> clearTextResponse = cryptoService.getUnTangleKeywordsForS3JSON(tangledRequest);
		return new TitaniamResponse(clearTextResponse);
	}

	@GetMapping("/retrieve/{fileName}.ndjson")
	public String retrieveNDJSON(@PathVariable String fileName) throws Exception {
		fileName = fileName + ".ndjson";
		// The fetched text is still tangled and is untangled before the text is returned to the
		// caller unwrapped.
		String tangledRequest = awsS3Service.fetchNDJSONData(fileName);
		String clearTextResponse = cryptoService.getUnTangleKeywordsForS3NDJSON(tangledRequest);
		return clearTextResponse;
	}

	/**
	 * Path variables are bound by name, so their order in the signature does not need to match
	 * their order in the URL.
	 */
	@PostMapping("/store/{schemaName}/{version}/{fileName}.ndjson")
	public TitaniamResponse storeNDJSONBySchema(@PathVariable String fileName, @PathVariable String schemaName,
			@PathVariable String version, @RequestBody String requestJson) throws Exception {
		fileName = fileName + ".ndjson";
		// The version is used only for tangling. The storage and presigned-URL calls receive the
		// same arguments whatever the version is.
		String tangledResponse = cryptoService.getTangleKeywordsForS3NDJSONBySchema(requestJson, schemaName, version);
		awsS3Service.storeSchemaBasedData(schemaName, fileName, tangledResponse);
		URL s3URL = awsS3Service.generatePresignedUrlForSchemaDataPath(schemaName, fileName);
		return new TitaniamResponse(s3URL.toString());
	}

	@GetMapping("/retrieve/{schemaName}/{version}/{fileName}.ndjson")
	public String retrieveNDJSONBySchema( @PathVariable String fileName, @PathVariable String schemaName,
			@PathVariable String version) throws Exception {
		fileName = fileName + ".ndjson";
		// As in storeNDJSONBySchema, the URL's version is passed only to the crypto call and not
		// to the fetch.
		String tangledRequest = awsS3Service.fetchSchemaBasedData(schemaName, fileName);
		String clearTextResponse = cryptoService.getUnTangleKeywordsForS3NDJSONBySchema(tangledRequest, schemaName,
				version);
		return clearTextResponse;
	}

}
