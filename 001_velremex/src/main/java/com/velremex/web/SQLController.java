/*
 * Accepts a SQL query as the raw request body and forwards it to SqlProxy together with a view
 * type and a schema version. The version defaults to SCHEMA_VERSION when the URL omits it. The two
 * endpoint families differ only in how the view is chosen: /mysql/execute takes a boolean tangle
 * flag, and /sql/fetch takes a view name.
 */
package com.velremex.web;

import com.velremex.log.Log;
import com.velremex.model.TitaniamResponse;
import com.velremex.model.ViewType;
import com.velremex.sql.SqlProxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SQLController {

	private final static Log log = Log.getLogger(SQLController.class);

	/**
	 * Used whenever the optional {schemaVersion} path segment is absent, e.g. POST /sql/fetch runs
	 * against version 1.0.
	 */
	public static final String SCHEMA_VERSION = "1.0";

	@Autowired
	private SqlProxy sqlProxy;

	/**
	 * With no method restriction, any HTTP method on /mysql gets this fixed, empty HTML string.
	 */
	@RequestMapping("/mysql")
	public String index() {
		return "<html></html>";
	}

	@PostMapping({ "/mysql/execute/{schemaVersion}", "/mysql/execute" })
	public TitaniamResponse execute(@PathVariable(required = false) String schemaVersion,
			@RequestParam(name = "tangle", required = false, defaultValue = "true") Boolean tangledResult,
			@RequestBody String sqlQuery) {
		log.debug("Query: {}", sqlQuery);
		log.debug("tangledResult: {}", tangledResult);
		if (schemaVersion == null) {
			schemaVersion = SCHEMA_VERSION;
		}
		// tangle defaults to true, so a request without it gets ViewType.TANGLED, and only
		// tangle=false selects CLEAR.
		return sqlProxy.execute(tangledResult ? ViewType.TANGLED : ViewType.CLEAR, schemaVersion, sqlQuery);
	}

	@PostMapping({ "/sql/fetch/{schemaVersion}", "/sql/fetch" })
	public TitaniamResponse executeQuery(
			@PathVariable(required = false) String schemaVersion, @RequestParam(name = "view", required = false, defaultValue = "masked") String viewTypeAsString,
			@RequestBody String sqlQuery) {
		log.debug("Query: {}", sqlQuery);
		log.debug("viewType: {}", viewTypeAsString);
		// The name is lowercased before lookup, so view=MASKED and view=masked resolve the same
		// way. The result for an unknown name depends on ViewType.findByType.
		ViewType viewType = ViewType.findByType(viewTypeAsString.toLowerCase());
		if (schemaVersion == null) {
			schemaVersion = SCHEMA_VERSION;
		}
		return sqlProxy.execute(viewType, schemaVersion, sqlQuery);
	}
}
