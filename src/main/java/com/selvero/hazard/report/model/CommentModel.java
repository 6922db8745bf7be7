package com.selvero.hazard.report.model;

/**
 * A comment on a hazard report.
 */
public class CommentModel {

    public String id;
    public String hazardId;
    public String comment;
    public String createOn;
}
