/*
 * Holds a case's saved variables, block and question states, position, progress and visited
 * screens and questions as plain fields; Lombok generates getters and setters for each, except
 * that block and question states are read back only through iterators.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import quabedex.base.json.model.NextScreenJump;

/**
 * The stored state of a case that Navigator.restore applies.
 */
@Getter
@Setter
public class CaseData {
	private List<DataEntity> variables = new LinkedList<>();
	private List<DataEntity> blockStates = new LinkedList<>();
	private List<DataEntity> questionStates = new LinkedList<>();
	private String position;
	private String progress;
	private String screenOrder;
	private String followUpValue;
	private String followUpState;
	private List<String> languages = new LinkedList<>();
	private Map<String, Integer> questionSortIds = new HashMap<>();
	private List<String> visitedQuestions = new LinkedList<>();
	private Map<String, Integer> screenSortIds = new HashMap<>();
	private List<String> visitedScreens = new LinkedList<>();
	private List<NextScreenJump> screenJumps = new LinkedList<>();
	private List<String> quotaNames = new LinkedList<>();
	private boolean marked;

	/**
	 * Because this method exists, Lombok generates no list getter for blockStates, so callers can
	 * only iterate the states and replace them through the setter.
	 */
	public Iterator<DataEntity> getBlockStates() {
		return blockStates.iterator();
	}

	public Iterator<DataEntity> getQuestionStates() {
		return questionStates.iterator();
	}
}
