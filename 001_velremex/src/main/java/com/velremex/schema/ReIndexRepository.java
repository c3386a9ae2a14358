/*
 * Spring Data repository for ReIndexDTO rows, looked up by Status alone or by Status together with
 * a task id.
 */
package com.velremex.schema;

import com.velremex.model.Status;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReIndexRepository extends JpaRepository<ReIndexDTO, Integer> {

    ReIndexDTO findByStatus(Status status);

    ReIndexDTO findByTaskIdAndStatus(String taskId, Status status);
}
