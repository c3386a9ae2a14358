/*
 * Exposes POST endpoints under /v1/mgmt that hand reindex scheduling, reindex status, reindex
 * activation and index-settings updates to two injected managers, and returns each manager's
 * TitaniamResponse as it is. Before delegating, the reindex endpoints call assertAccessPermission,
 * and scheduling also calls preCheckForReindex. Both hooks currently return normally, so the
 * manager call always follows.
 */
package com.velremex.web;

import com.velremex.log.Log;
import com.velremex.model.IndexSettingsInput;
import com.velremex.model.TitaniamResponse;
import com.velremex.service.mgmt.ElasticManager;
import com.velremex.service.mgmt.ElasticReIndexManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
public class ManagementController {
	
	private final static Log log = Log.getLogger(ManagementController.class);
	
	@Autowired
	private ElasticReIndexManager elasticReIndexManager;
	@Autowired
	private ElasticManager elasticManager;

	
	/*
	 * Schedule the Reindex, First it will check for the request and then will
	 * schedule the job
	 */
	@PostMapping("/v1/mgmt/reindex-schedule")
	public TitaniamResponse reIndexESIndex() throws Exception {
		assertAccessPermission();
		// Runs after the access check, so the precheck is reached only by a request that passed
		// it. The reindex job starts only if both hooks return without throwing.
		preCheckForReindex();
		return elasticReIndexManager.startReIndex();
	}

	@PostMapping("/v1/mgmt/reindex-status")
	public TitaniamResponse checkTaskStatus(@RequestParam(name="task",required=false) String taskId) throws Exception {
		assertAccessPermission();
		return elasticReIndexManager.reindexStatus(taskId);
	}
	
	@PostMapping("/v1/mgmt/reindex-activate")
	public TitaniamResponse reindexActivate(@RequestParam(name="task",required=false) String taskId) throws Exception {
		assertAccessPermission();
		return elasticReIndexManager.reindexActivate(taskId);
	}

	/**
	 * Binds the JSON body to IndexSettingsInput and passes it directly to ElasticManager, with no
	 * hook called first.
	 */
	@PostMapping("/v1/mgmt/update-index-settings")
	public TitaniamResponse updateIndexSettings(@RequestBody IndexSettingsInput indexSettingsInput) {
		return elasticManager.updateIndexSettings(indexSettingsInput);
	}
	

	public void preCheckForReindex(){
		// No checks are performed yet
	}
	public void assertAccessPermission() {
		// No access checks are performed yet
	}
}
