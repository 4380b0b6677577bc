package com.torvelia.robosuite.api.java.repository.construct;

/**
 * The version control details of one change: who made it, with what comment, at which revision.
 * Fields stay null until their setters run.
 */
public class VcsFields {

    /**
     * Shared default for entries without VCS details. Every field is "", which is also what reading
     * a vcs-fields element without attributes gives, so EMPTY survives a write and read unchanged.
     * It is shared, so it must not be changed through its setters.
     */
    public static final VcsFields EMPTY = new VcsFields("", "", "", "");

    private String author;
    private String authorEmail;
    private String comment;
    private String revision;

    public VcsFields() {
    }

    private VcsFields(String author, String authorEmail, String comment, String revision) {
        this.author = author;
        this.authorEmail = authorEmail;
        this.comment = comment;
        this.revision = revision;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VcsFields)) {
            return false;
        }

        VcsFields vcsFields = (VcsFields) o;

        if (author != null ? !author.equals(vcsFields.author) : vcsFields.author != null) {
            return false;
        }
        if (authorEmail != null ? !authorEmail.equals(vcsFields.authorEmail) : vcsFields.authorEmail != null) {
            return false;
        }
        if (comment != null ? !comment.equals(vcsFields.comment) : vcsFields.comment != null) {
            return false;
        }
        return revision != null ? revision.equals(vcsFields.revision) : vcsFields.revision == null;
    }

    @Override
    public int hashCode() {
        int result = author != null ? author.hashCode() : 0;
        result = 31 * result + (authorEmail != null ? authorEmail.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (revision != null ? revision.hashCode() : 0);
        return result;
    }
}
