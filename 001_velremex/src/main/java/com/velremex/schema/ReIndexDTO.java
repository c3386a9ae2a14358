/*
 * One row per reindex task id, with its Status, an optional description and the creator. There is
 * only the no-arg constructor, so callers fill the row through the setters before saving it.
 */
package com.velremex.schema;

import com.velremex.model.Status;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Each row in sdss_reindex tracks one Elasticsearch reindex task. status is stored as its id
 * through StatusConverter.
 */
@Entity
@Table(name = "sdss_reindex")
public class ReIndexDTO implements Serializable {

    /**
     * Generated by the database; null until insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Integer id;

    /**
     * Required; the id of the reindex task this row follows.
     */
    @Column(name = "task_id", nullable = false)
    private String taskId;

    /**
     * The column is declared not null, so status must be set before saving.
     */
    @Column(name = "status", nullable = false)
    private Status status;

    /**
     * The only optional column; may stay null.
     */
    @Column(name = "description")
    private String description;

    @Column(name = "created_by", nullable = false)
    private String createdBy;

    /**
     * No-arg constructor required by JPA.
     */
    public ReIndexDTO() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

}
