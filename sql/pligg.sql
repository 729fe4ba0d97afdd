-- A Pligg site's database as PliggExporter uses it: categories and links, and the procedures it
-- calls. Load into an empty database: mariadb -uroot tintuc < sql/pligg.sql

CREATE TABLE pligg_categories (
  category_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  category_parent INT NOT NULL DEFAULT 0,
  category_name VARCHAR(64) NOT NULL DEFAULT '',
  category_safe_name VARCHAR(64) NOT NULL DEFAULT '',
  KEY category_safe_name (category_safe_name)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE pligg_links (
  link_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  link_category INT NOT NULL DEFAULT 0,
  link_url VARCHAR(255) NOT NULL DEFAULT '',
  link_url_title TEXT,
  link_title TEXT NOT NULL,
  link_title_url VARCHAR(255),
  link_content MEDIUMTEXT,
  link_tags TEXT,
  link_thumb VARCHAR(255),
  link_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET=utf8mb4;

DELIMITER //

-- The category of that slug under the parent, made when missing.
CREATE PROCEDURE insertCategory(IN p_name VARCHAR(64), IN p_slug VARCHAR(64), IN p_parent INT, OUT p_category_id INT)
BEGIN
  SET p_category_id = NULL;
  SELECT category_id INTO p_category_id FROM pligg_categories
    WHERE category_safe_name = p_slug AND category_parent = p_parent LIMIT 1;
  IF p_category_id IS NULL THEN
    INSERT INTO pligg_categories (category_parent, category_name, category_safe_name) VALUES (p_parent, p_name, p_slug);
    SET p_category_id = LAST_INSERT_ID();
  END IF;
END //

CREATE PROCEDURE insertLink(IN p_category INT, IN p_url VARCHAR(255), IN p_url_title TEXT, IN p_title TEXT,
    IN p_title_slug VARCHAR(255), IN p_intro MEDIUMTEXT, IN p_tags TEXT, IN p_thumb VARCHAR(255), OUT p_link_id INT)
BEGIN
  INSERT INTO pligg_links (link_category, link_url, link_url_title, link_title, link_title_url, link_content, link_tags, link_thumb)
    VALUES (p_category, p_url, p_url_title, p_title, p_title_slug, p_intro, p_tags, p_thumb);
  SET p_link_id = LAST_INSERT_ID();
END //

DELIMITER ;
