/*
 * Prints a fixed line to standard output. Test2 overrides it.
 */
package com.norvizo.whitemerakcomic.object;

public class Test1 {
    public void show() {
        System.out.println("1 showed");

    }


}
