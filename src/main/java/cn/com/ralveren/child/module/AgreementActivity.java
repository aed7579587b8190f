package cn.com.ralveren.child.module;
// PLACEHOLDER: compile-only, to be replaced by the real class

public class AgreementActivity extends android.app.Activity {
}
