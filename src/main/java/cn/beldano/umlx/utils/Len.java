package cn.beldano.umlx.utils;

public class Len
{
    private int sum = 0;

    /**
     * Varargs: calling add() with no arguments leaves the sum unchanged, and int overflow wraps
     * around.
     */
    public void add(int ... args)
    {
    	for (int i : args)
    	{
    		sum += i;
		}
    }

    public int getSum()
    {
    	return sum;
    }

    public void setSum(int sum)
    {
    	this.sum = sum;
    }
}
