/*
 * A subclass of Test1 whose show prints its own line instead of the parent's.
 */
package com.norvizo.whitemerakcomic.object;

public class Test2 extends Test1{
    @Override
    public void show(){
        System.out.println("2 showed");

    }

}
