// Stand-in for Firebase's Unity messaging activity, which cannot be had here. It adds nothing to
// the Unity activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
