package cn.com.ralveren.child.component;
// PLACEHOLDER: compile-only, to be replaced by the real class

public class CaptureImageActivity extends android.app.Activity {
}
