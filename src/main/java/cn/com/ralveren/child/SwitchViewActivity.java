package cn.com.ralveren.child;
// PLACEHOLDER: compile-only, to be replaced by the real class

public class SwitchViewActivity extends android.app.Activity {
}
