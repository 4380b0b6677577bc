/*
 * Writes a collection of robots as a robot-list response and reads one back. create emits one
 * robot element per robot, with name, version, last-modified, modified-by and checksum children,
 * formatting the date through RepositoryDateFormat. read runs check, then parses each child of
 * robot-list with the same format into a Robot, in document order.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.construct.RepositoryDateFormat;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RobotListResponse implements Response<Collection<Robot>> {
    @Override
    public Document create(Collection<Robot> robots) throws RepositoryClientException {
        // Dates are formatted with the same RepositoryDateFormat that read parses with, so a
        // written date reads back through parse.
        Document document = MessageDocumentBuilder.createResponse(
                MessageDocumentBuilder.element("robot-list", MessageDocumentBuilder.elements(robots,
                        robot -> MessageDocumentBuilder.element("robot",
                                MessageDocumentBuilder.element("robot-name").text(robot.getName()),
                                MessageDocumentBuilder.element("version").text(robot.getVersion()),
                                MessageDocumentBuilder.element("last-modified").text(
                                        robot.getLastModified() == null ? "" : RepositoryDateFormat.getDateFormat().format(robot.getLastModified())),
                                MessageDocumentBuilder.element("modified-by").text(robot.getModifiedBy()),
                                MessageDocumentBuilder.element("checksum").text(robot.getChecksum())))));
        return document;
    }

    @Override
    public Collection<Robot> read(Document document) throws RepositoryClientException {
        // check throws for an error reply or for any response other than robot-list, so the cast
        // below sees the expected element.
        check(document, "robot-list");
        // An empty robot-list gives an empty ArrayList, not null.
        Collection<Robot> robots = new ArrayList<Robot>();
        Element responseRoot = document.getDocumentElement();
        // After check, the root's first child is the robot-list element. Every child node of it is
        // read as one robot.
        Element responseContent = (Element) responseRoot.getFirstChild();
        // One format is fetched for the whole loop and used for every robot's date.
        DateFormat dateFormat = RepositoryDateFormat.getDateFormat();

        for (Node robot = responseContent.getFirstChild(); robot != null; robot = robot.getNextSibling()) {
            try {
                // create writes a robot without a date as an empty last-modified, which has no text.
                String lastModified = DOMUtil.childElementContent(robot, "last-modified", "");
                robots.add(new Robot(
                        DOMUtil.childElementContent(robot, "robot-name"),
                        DOMUtil.childElementContent(robot, "version"),
                        lastModified.isEmpty() ? null : dateFormat.parse(lastModified),
                        DOMUtil.childElementContent(robot, "modified-by"),
                        DOMUtil.childElementContent(robot, "checksum")
                ));
            } catch (ParseException e) {
                // A date that the format cannot parse aborts the whole read, and the robots
                // collected so far are discarded along with the exception.
                throw new RepositoryClientException(e);
            }
        }
        return robots;
    }
}
