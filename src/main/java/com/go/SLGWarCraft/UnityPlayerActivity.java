/*
 * Concrete activity that inherits all behaviour from UnityPlayerNativeActivity unchanged.
 */
package com.go.SLGWarCraft;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
