/*
 * Holds an age and a name from the constructor; only age has a getter.
 */
package eway.test;

public class Student {

    private int age;
    private String name;

    public Student() {
    }

    public Student(int age, String name) {
        this.age = age;
        this.name = name;
    }

    public int getAge() {
        return age;
    }
}
