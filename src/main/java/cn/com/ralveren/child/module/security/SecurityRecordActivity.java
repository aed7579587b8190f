package cn.com.ralveren.child.module.security;
// PLACEHOLDER: compile-only, to be replaced by the real class

public class SecurityRecordActivity extends android.app.Activity {
}
