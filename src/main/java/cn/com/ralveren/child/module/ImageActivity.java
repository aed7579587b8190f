package cn.com.ralveren.child.module;
// PLACEHOLDER: compile-only, to be replaced by the real class

public class ImageActivity extends android.app.Activity {
}
