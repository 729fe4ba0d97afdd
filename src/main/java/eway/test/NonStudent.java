package eway.test;

/*
 * NonStudent dùng như một lính cảm tử để thắng trận =)
 */
public class NonStudent extends Student {
}
