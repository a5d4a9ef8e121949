/*
 * Holds a fixed table of three courses keyed by id, built once in the lazily created singleton. It
 * answers lookups by id, returns the full list and gives the prefix for an id.
 */
package com.vallenix.truman.logic;

import com.vallenix.android.common.util.CollectionUtils;
import com.vallenix.truman.data.course.Course;

import java.util.TreeMap;

public class CourseLogic extends BaseLogic {

	public static final int COURSE_GWY = 1;
	public static final int COURSE_GAOKAO = 2;
	public static final int COURSE_SIKAO = 3;
	
	private static volatile CourseLogic instance;

	/**
	 * A TreeMap keeps its keys sorted, so getAll yields the courses in id order 1, 2, 3.
	 */
	private TreeMap<Integer, Course> courses;

	private CourseLogic() {
		courses = new TreeMap<Integer, Course>();
		Course gwy = new Course(COURSE_GWY, "gwy", "gwy");
		Course gaokao = new Course(COURSE_GAOKAO, "gaokao", "gaokao");
		Course sikao = new Course(COURSE_SIKAO, "sikao", "sikao");
		courses.put(COURSE_GWY, gwy);
		courses.put(COURSE_GAOKAO, gaokao);
		courses.put(COURSE_SIKAO, sikao);
	}

	public static CourseLogic getInstance(){
		if(instance == null){
			synchronized (CourseLogic.class) {
				if(instance == null){
					instance = new CourseLogic();
				}
			}
		}
		return instance;
	}

	public synchronized Course getCourse(int courseId) {
		return courses.get(courseId);
	}

	public synchronized Course[] getAll() {
		Course[] courses;
		if (CollectionUtils.isEmpty(this.courses)) {
			courses = new Course[0];
		} else {
			courses = new Course[this.courses.size()];
			int i = 0;
			for (Course course : this.courses.values()) {
				courses[i++] = course;
			}

		}
		return courses;
	}
	
	public String id2prefix(int courseId) {
		Course course = getCourse(courseId);
		// An unknown id such as 4 finds no course and yields null rather than throwing.
		return course==null?null:course.getPrefix();
	}
}
