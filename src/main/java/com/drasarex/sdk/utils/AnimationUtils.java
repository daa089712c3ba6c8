/*
 * Creates one AnimationUtils on the first getAnimationUtils call and returns it afterwards; it has
 * no other members.
 */
package com.drasarex.sdk.utils;

public class AnimationUtils {

    private static AnimationUtils animationUtils;

    private AnimationUtils(){}

    public static AnimationUtils getAnimationUtils(){
        if(animationUtils == null){
            animationUtils = new AnimationUtils();
        }
        return animationUtils;
    }
}
