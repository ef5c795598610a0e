package com.dalvitro.evomonitor;

/**
 * 빌드 시점에 확정되는 앱 정보.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalvitro.evomonitor";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    // 플레이버별 값
    public static final String FLAVOR = "dev";

    /** 앱이 접속하는 API 서버 주소. */
    public static final String API_BASE_URL = "https://monitor.company.example";

    /** 업데이트 매니페스트·APK를 받는 서버 경로. */
    public static final String UPDATE_BASE_URL = "https://nexus.repo.example/repository/evo-bin-dev/evo-monitor-android/dev/latest";
    /** 업데이트 APK의 서명 확인 요구 여부. */
    public static final boolean UPDATE_SIGNATURE_REQUIRED = true;
    /** 관리자 푸시 경보(FCM) 수신 여부. */
    public static final boolean PUSH_ENABLED = true;
    public static final String OIDC_ISSUER_PERSONAL = "https://auth-dev.company.example/realms/evo";
    public static final String OIDC_ISSUER_ORG = "https://org-auth-dev.company.example/realms/evo";

    /** 개인정보 처리방침의 공개 URL. */
    public static final String PRIVACY_URL_PERSONAL = "https://docs-dev.company.example/privacy";
    public static final String PRIVACY_URL_ORG = "https://org-docs-dev.company.example/privacy";

    /** 버그·건의 제출 엔드포인트. */
    public static final String REPORT_URL = "https://dispatch-dev.company.example/mcp/bugs";

    public static final String VERSION_NAME = "0.9.1-dev.350";
    public static final int VERSION_CODE = 350;
}
