package model;

/**
 * Four values carried together; VerifyClient.verify reads them by position.
 */
public class Quadruple {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    public Quadruple(Object first, Object second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
