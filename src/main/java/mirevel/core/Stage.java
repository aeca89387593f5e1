package mirevel.core;

public enum Stage {
    DEVELOPMENT, PRODUCTION, TOOL
}
