/*
 * Parses a sample query with projection, filter and ordering clauses. It prints whether a variable
 * is absent from a parameter list, whether count functions over two different variables compare
 * equal, and the value of each ordering parameter.
 */
package zalvirio.test;

import zalvirio.query.FuncParam;
import zalvirio.query.ProjectParam;
import zalvirio.query.Query;
import zalvirio.query.VarParam;

import java.util.LinkedList;

public class TestQueryPlan {

	public static void main(String[] args) {
		Query q=new Query("select ?y,count(?y);?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000;filter ?d matches '*isHere*';order by ?x,count(?y)");
		FuncParam vp1=new FuncParam("count(?z)");
		VarParam v1=new VarParam("?x");
		LinkedList<ProjectParam> list=new LinkedList<>();
		list.add(v1);list.add(vp1);
		System.out.println(Query.notIn(v1, list));
		System.out.println(vp1.equals( new FuncParam("count(?y)")));
		for (ProjectParam x : q.getOrderingVars().getT()){
			System.out.println(x.getValue());
		}
	}

}
