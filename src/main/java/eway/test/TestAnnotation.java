/*
 * Reads the runtime-retained Author annotation from its own class and prints its value element,
 * here "Hi".
 */
package eway.test;

@Author(value = "Hi", tuoi = 16)
 public class TestAnnotation {
	
   public static void main(String[] args) throws Exception {
	   TestAnnotation test = new TestAnnotation();
	   Class<? extends TestAnnotation> clazz = test.getClass();
	   Author author = clazz.getAnnotation(Author.class);
	   System.out.println(author.value());
  }
}
