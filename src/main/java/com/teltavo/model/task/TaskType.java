package com.teltavo.model.task;

/**
 * The task types known to the library. {@link #getName()} equals {@link #name()}, so the stored
 * type name can be read back with {@code valueOf}.
 */
public enum TaskType implements ITaskType {
    CONTENT_BUILDER("CB", "Content Builder"),
    IMPORT_ATTRIBUTE_DATA("IAD", "Import Attribute Data"),
    IMPORT_CLASSIFICATION_DATA("ICD", "Import Classification Data"),
    IMPORT_COMPOSITE_DATA("IMD", "Import Composite Data"),
    IMPORT_PORTFOLIO_DATA("IPD", "Import Portfolio Data"),
    IMPORT_TELTAVO_DATA("ITD", "Import Teltavo Data"),
    PERFORMANCE_ATTRIBUTION_FACTOR("PAF", "Performance Attribution Factor"),
    PERFORMANCE_ATTRIBUTION_RETURNS("PAR", "Performance Attribution Returns"),
    REPORT("RPT", "Report"),
    RISK_ANALYSIS("RA", "Risk Analysis"),
    RISK_MODEL_MACHINE("RMM", "Risk Model Machine");

    private final String shortName;
    private final String description;

    TaskType(String shortName, String description) {
        this.shortName = shortName;
        this.description = description;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Matches the name exactly, as {@code valueOf} does, but returns null instead of throwing for
     * a null or unknown name.
     */
    public static TaskType fromName(String name) {
        if (name != null) {
            for (TaskType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Accepts the description or the stored name, ignoring case, since callers pass either.
     * Returns null when nothing matches.
     */
    public static TaskType fromDescription(String description) {
        if (description != null) {
            String trimmed = description.trim();
            for (TaskType type : values()) {
                if (type.description.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        return null;
    }
}
