/*
 * Holds the signed-in user's state for the whole process: role type, the teacher or parents
 * record, school and global records, and the student and class lists. The single instance is
 * reached through getInstance(); destroy() installs a fresh empty one, so callers must fetch the
 * instance again afterwards instead of keeping a reference. index, set by setCurrentIndex, chooses
 * which student and class entry the getters read.
 */
package cn.com.ralveren.child;

import java.util.List;

public class Session {

	public static final int ANONYMOUS = -1;
	public static final int TEACHER = 0;
	public static final int PARENTS = 1;

	/**
	 * Created eagerly when the class loads, so getInstance() never returns null.
	 */
	private static Session session = new Session();

	private List<JSONullableObject> studentList;
	private List<JSONullableObject> classesList;
	private JSONullableObject school, global, teacher, parents;
	private String id;
	/**
	 * type starts at 0, equal to TEACHER, until setType is called; index starts at 0.
	 */
	private int index, type;

	private Session() {

	}

	public static Session getInstance() {
		return session;
	}

	public void destroy() {
		// Only the static reference changes; this object keeps its fields.
		session = new Session();
	}

	public void setCurrentIndex(int index) {
		this.index = index;
	}

	public boolean isAnonymous() {
		return getType() == ANONYMOUS;
	}

	public boolean isTeacher() {
		return getType() == TEACHER;
	}

	/**
	 * Needs the teacher record's type field to equal 6; with no teacher it returns false.
	 */
	public boolean isTeacherAdmin() {
		return getType() == TEACHER && teacher != null
				&& teacher.getInt("type") == 6;
	}

	public boolean isParents() {
		return getType() == PARENTS;
	}

	/**
	 * The teacher id takes priority over the parents id; 0 when neither record is set.
	 */
	public long getAuthedId() {
		if (teacher != null)
			return teacher.getLong("id");
		else if (parents != null)
			return parents.getLong("id");
		else
			return 0;
	}

	public String getStudentId() {
		// null when the list or its entry at index is null; an index past the end makes List.get
		// throw.
		return studentList != null && studentList.get(index) != null ? studentList
				.get(index).getString("id") : null;
	}

	public String getStudentName() {
		return studentList != null && studentList.get(index) != null ? studentList
				.get(index).getString("name") : null;
	}

	/**
	 * Prefers the classes list entry at index, falling back to the current student's classesId
	 * field.
	 */
	public String getClassesId() {
		if (classesList != null && classesList.get(index) != null)
			return classesList.get(index).getString("id");
		else
			return studentList != null && studentList.get(index) != null ? studentList
					.get(index).getString("classesId") : null;

	}

	public String getClassesName() {
		if (classesList != null && classesList.get(index) != null)
			return classesList.get(index).getString("name");
		else
			return studentList != null && studentList.get(index) != null ? studentList
					.get(index).getString("classesName") : null;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getSchoolId() {
		return school == null ? 0 : school.getLong("id");
	}

	public JSONullableObject getSchool() {
		return school;
	}

	public void setSchool(JSONullableObject school) {
		this.school = school;
	}

	public JSONullableObject getGlobal() {
		return global;
	}

	public void setGlobal(JSONullableObject global) {
		this.global = global;
	}

	public JSONullableObject getTeacher() {
		return teacher;
	}

	public void setTeacher(JSONullableObject teacher) {
		this.teacher = teacher;
	}

	public JSONullableObject getParents() {
		return parents;
	}

	public void setParents(JSONullableObject parents) {
		this.parents = parents;
	}

	public List<JSONullableObject> getClassesList() {
		return classesList;
	}

	public void setClassesList(List<JSONullableObject> classesList) {
		this.classesList = classesList;
	}

	public List<JSONullableObject> getStudentList() {
		return studentList;
	}

	public void setStudentList(List<JSONullableObject> studentList) {
		this.studentList = studentList;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
