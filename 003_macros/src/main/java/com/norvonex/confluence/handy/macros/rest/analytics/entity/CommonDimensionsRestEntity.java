/*
 * Holds a JAXB-annotated snapshot of the common analytics dimensions, filled only through its
 * Builder. The Builder starts with empty strings, a licence tier of NONE and zero counters. build
 * then copies every field into a new entity and turns the deployment type enum into its name.
 */
package com.norvonex.confluence.handy.macros.rest.analytics.entity;

import com.norvonex.confluence.handy.macros.tracking.DeploymentType;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CommonDimensionsRestEntity {

    /**
     * Licence tier shown when no user count is known.
     */
    private static final String NONE = "NONE";

    @XmlElement
    private String serverHash;
    @XmlElement
    private String userHash;
    @XmlElement
    private String licenseTier;
    @XmlElement
    private String pluginVersion;
    @XmlElement
    private String licenseType;
    @XmlElement
    private String deploymentType;
    @XmlElement
    private int remindersNumber;
    @XmlElement
    private long remindersNumberLastSendDate;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String serverHash = "";
        private String userHash = "";
        private String licenseTier = NONE;
        private String pluginVersion = "";
        private String licenseType = "";
        /**
         * Has no default, so deploymentType must be called before build, which calls name() on it.
         */
        private DeploymentType deploymentType;
        /**
         * Both reminder fields stay at zero when not set, so the JSON shows 0 for them.
         */
        private int remindersNumber;
        private long remindersNumberLastSendDate;

        public Builder serverHash(String serverHash) {
            this.serverHash = serverHash;
            return this;
        }

        public Builder userHash(String userHash) {
            this.userHash = userHash;
            return this;
        }

        /**
         * Maps the licensed user count to a tier label: null gives NONE, -1 gives Unlimited, and
         * any other value, such as 25, gives its decimal text "25".
         */
        public Builder userCount(Integer userCount) {
            this.licenseTier = Optional.ofNullable(userCount)
                    .map(value -> value == -1 ? "Unlimited" : String.valueOf(value)).orElse(NONE);
            return this;
        }

        public Builder pluginVersion(String pluginVersion) {
            this.pluginVersion = pluginVersion;
            return this;
        }

        public Builder licenseType(String licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public Builder deploymentType(DeploymentType deploymentType) {
            this.deploymentType = deploymentType;
            return this;
        }

        public Builder remindersNumber(int remindersNumber) {
            this.remindersNumber = remindersNumber;
            return this;
        }

        public Builder remindersNumberLastSendDate(long remindersNumberLastSendDate) {
            this.remindersNumberLastSendDate = remindersNumberLastSendDate;
            return this;
        }

        /**
         * Each call creates a new entity from the Builder's current values, so later setter calls
         * do not change entities already built.
         */
        public CommonDimensionsRestEntity build() {
            CommonDimensionsRestEntity r = new CommonDimensionsRestEntity();
            r.serverHash = serverHash;
            r.userHash = userHash;
            r.licenseTier = licenseTier;
            r.pluginVersion = pluginVersion;
            r.licenseType = licenseType;
            r.deploymentType = deploymentType.name();
            r.remindersNumber = remindersNumber;
            r.remindersNumberLastSendDate = remindersNumberLastSendDate;
            return r;
        }
    }

}
