// Stand-in for Jira's DataImportParams: which backup file a data import reads, and how.
package com.atlassian.jira.bc.dataimport;

public final class DataImportParams {
    private final String filename;
    /**
     * The licence, quick-import and downgrade settings are stored but never read, since there are
     * no getters for them and DataImportService ignores them, while Jira's import uses them.
     */
    private final String licenseString;
    private final boolean useDefaultPaths;
    private final boolean quickImport;
    private final boolean allowDowngrade;

    private DataImportParams(Builder builder) {
        this.filename = builder.filename;
        this.licenseString = builder.licenseString;
        this.useDefaultPaths = builder.useDefaultPaths;
        this.quickImport = builder.quickImport;
        this.allowDowngrade = builder.allowDowngrade;
    }

    public String getFilename() {
        return filename;
    }

    /** Whether the file name is looked up in JiraHome's import directory, rather than taken as a path. */
    public boolean isUseDefaultPaths() {
        return useDefaultPaths;
    }

    public static final class Builder {
        private final String filename;
        private String licenseString;
        private boolean useDefaultPaths;
        private boolean quickImport;
        private boolean allowDowngrade;

        public Builder(String filename) {
            this.filename = filename;
        }

        public Builder setLicenseString(String licenseString) {
            this.licenseString = licenseString;
            return this;
        }

        public Builder setUseDefaultPaths(boolean useDefaultPaths) {
            this.useDefaultPaths = useDefaultPaths;
            return this;
        }

        public Builder setQuickImport(boolean quickImport) {
            this.quickImport = quickImport;
            return this;
        }

        public Builder setAllowDowngrade(boolean allowDowngrade) {
            this.allowDowngrade = allowDowngrade;
            return this;
        }

        public DataImportParams build() {
            return new DataImportParams(this);
        }
    }
}
