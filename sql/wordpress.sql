-- A WordPress site's database as the exporters use it (WordPressExpoter, the site classes,
-- teeshope, InsertExpert, FixErrorLamsao): the tables and the procedures they call.
-- Load into an empty database: mariadb -uroot lamsao < sql/wordpress.sql

CREATE TABLE wp_terms (
  term_id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(200) NOT NULL DEFAULT '',
  slug VARCHAR(200) NOT NULL DEFAULT '',
  term_group BIGINT NOT NULL DEFAULT 0,
  KEY slug (slug(191))
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE wp_term_taxonomy (
  term_taxonomy_id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  term_id BIGINT UNSIGNED NOT NULL DEFAULT 0,
  taxonomy VARCHAR(32) NOT NULL DEFAULT '',
  description LONGTEXT NOT NULL DEFAULT '',
  parent BIGINT UNSIGNED NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  UNIQUE KEY term_id_taxonomy (term_id, taxonomy)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE wp_term_relationships (
  object_id BIGINT UNSIGNED NOT NULL DEFAULT 0,
  term_taxonomy_id BIGINT UNSIGNED NOT NULL DEFAULT 0,
  term_order INT NOT NULL DEFAULT 0,
  PRIMARY KEY (object_id, term_taxonomy_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE wp_posts (
  ID BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  post_author BIGINT UNSIGNED NOT NULL DEFAULT 1,
  post_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  post_content LONGTEXT NOT NULL DEFAULT '',
  post_title TEXT NOT NULL DEFAULT '',
  post_excerpt TEXT NOT NULL DEFAULT '',
  post_status VARCHAR(20) NOT NULL DEFAULT 'publish',
  post_name VARCHAR(200) NOT NULL DEFAULT '',
  post_parent BIGINT UNSIGNED NOT NULL DEFAULT 0,
  guid VARCHAR(255) NOT NULL DEFAULT '',
  post_type VARCHAR(20) NOT NULL DEFAULT 'post',
  post_mime_type VARCHAR(100) NOT NULL DEFAULT '',
  KEY post_name (post_name(191))
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE wp_postmeta (
  meta_id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  post_id BIGINT UNSIGNED NOT NULL DEFAULT 0,
  meta_key VARCHAR(255) DEFAULT NULL,
  meta_value LONGTEXT,
  KEY post_id (post_id)
) DEFAULT CHARSET=utf8mb4;

DELIMITER //

-- The term of that slug and taxonomy under the parent, made when missing. The lock makes the look-up
-- and the insert one step for the exporters' threads, so a slug is written once.
CREATE PROCEDURE insertCategory(IN p_name VARCHAR(200), IN p_slug VARCHAR(200), IN p_parent BIGINT,
    IN p_taxonomy VARCHAR(32), OUT p_term_id INT, OUT p_term_taxonomy_id INT)
BEGIN
  DO GET_LOCK(CONCAT(DATABASE(), '.wp_terms'), 60);
  SET p_term_id = NULL, p_term_taxonomy_id = NULL;
  SELECT t.term_id, tt.term_taxonomy_id INTO p_term_id, p_term_taxonomy_id
    FROM wp_terms t JOIN wp_term_taxonomy tt ON tt.term_id = t.term_id
    WHERE t.slug = p_slug AND tt.taxonomy = p_taxonomy AND tt.parent = p_parent LIMIT 1;
  IF p_term_id IS NULL THEN
    INSERT INTO wp_terms (name, slug) VALUES (p_name, p_slug);
    SET p_term_id = LAST_INSERT_ID();
    INSERT INTO wp_term_taxonomy (term_id, taxonomy, parent) VALUES (p_term_id, p_taxonomy, p_parent);
    SET p_term_taxonomy_id = LAST_INSERT_ID();
  END IF;
  DO RELEASE_LOCK(CONCAT(DATABASE(), '.wp_terms'));
END //

-- A post (or product) of that slug in the category; an existing one is returned with p_exist true.
-- Locked as insertCategory is.
CREATE PROCEDURE insertPostOfType(IN p_type VARCHAR(20), IN p_content LONGTEXT, IN p_excerpt TEXT,
    IN p_title TEXT, IN p_slug VARCHAR(200), IN p_guid VARCHAR(255), IN p_term_taxonomy_id BIGINT,
    OUT p_post_id INT, OUT p_exist BOOLEAN)
BEGIN
  DO GET_LOCK(CONCAT(DATABASE(), '.wp_posts'), 60);
  SET p_post_id = NULL;
  SELECT ID INTO p_post_id FROM wp_posts WHERE post_name = p_slug AND post_type = p_type LIMIT 1;
  SET p_exist = p_post_id IS NOT NULL;
  IF NOT p_exist THEN
    INSERT INTO wp_posts (post_content, post_excerpt, post_title, post_name, post_type)
      VALUES (p_content, p_excerpt, p_title, p_slug, p_type);
    SET p_post_id = LAST_INSERT_ID();
    UPDATE wp_posts SET guid = CONCAT(IFNULL(p_guid, ''), p_post_id) WHERE ID = p_post_id;
    INSERT INTO wp_term_relationships (object_id, term_taxonomy_id) VALUES (p_post_id, p_term_taxonomy_id);
    UPDATE wp_term_taxonomy SET count = count + 1 WHERE term_taxonomy_id = p_term_taxonomy_id;
  END IF;
  DO RELEASE_LOCK(CONCAT(DATABASE(), '.wp_posts'));
END //

CREATE PROCEDURE insertPost(IN p_content LONGTEXT, IN p_excerpt TEXT, IN p_title TEXT, IN p_slug VARCHAR(200),
    IN p_guid VARCHAR(255), IN p_term_taxonomy_id BIGINT, OUT p_post_id INT, OUT p_exist BOOLEAN)
BEGIN
  CALL insertPostOfType('post', p_content, p_excerpt, p_title, p_slug, p_guid, p_term_taxonomy_id, p_post_id, p_exist);
END //

CREATE PROCEDURE insertProduct(IN p_content LONGTEXT, IN p_excerpt TEXT, IN p_title TEXT, IN p_slug VARCHAR(200),
    IN p_guid VARCHAR(255), IN p_term_taxonomy_id BIGINT, OUT p_post_id INT, OUT p_exist BOOLEAN)
BEGIN
  CALL insertPostOfType('product', p_content, p_excerpt, p_title, p_slug, p_guid, p_term_taxonomy_id, p_post_id, p_exist);
END //

-- An image attachment of the post; its id comes back.
CREATE PROCEDURE insertImage(IN p_title TEXT, IN p_src VARCHAR(255), IN p_slug VARCHAR(200), IN p_guid VARCHAR(255),
    IN p_post_id BIGINT, OUT p_image_id INT)
BEGIN
  INSERT INTO wp_posts (post_title, post_name, post_status, post_parent, guid, post_type, post_mime_type)
    VALUES (p_title, p_slug, 'inherit', p_post_id, p_guid, 'attachment', 'image/jpeg');
  SET p_image_id = LAST_INSERT_ID();
  INSERT INTO wp_postmeta (post_id, meta_key, meta_value) VALUES (p_image_id, '_wp_attached_file', p_src);
END //

-- The post's thumbnail: an attachment of the image and the post's _thumbnail_id.
CREATE PROCEDURE insertThumbnail(IN p_title TEXT, IN p_slug VARCHAR(200), IN p_source VARCHAR(255), IN p_post_id BIGINT)
BEGIN
  DECLARE v_image_id INT;
  CALL insertImage(p_title, p_source, p_slug, p_source, p_post_id, v_image_id);
  INSERT INTO wp_postmeta (post_id, meta_key, meta_value) VALUES (p_post_id, '_thumbnail_id', v_image_id);
END //

-- Links the post to the tag of that term.
CREATE PROCEDURE insertRelationShip(IN p_post_id BIGINT, IN p_term_id BIGINT)
BEGIN
  DECLARE v_term_taxonomy_id BIGINT;
  SELECT term_taxonomy_id INTO v_term_taxonomy_id FROM wp_term_taxonomy
    WHERE term_id = p_term_id AND taxonomy = 'post_tag' LIMIT 1;
  IF v_term_taxonomy_id IS NOT NULL THEN
    INSERT IGNORE INTO wp_term_relationships (object_id, term_taxonomy_id) VALUES (p_post_id, v_term_taxonomy_id);
    UPDATE wp_term_taxonomy SET count = count + 1 WHERE term_taxonomy_id = v_term_taxonomy_id;
  END IF;
END //

-- A product's thumbnail, link, prices and sku.
CREATE PROCEDURE insertMetadata(IN p_post_id BIGINT, IN p_thumb_id BIGINT, IN p_link VARCHAR(255),
    IN p_regular_price VARCHAR(50), IN p_sale_price VARCHAR(50), IN p_sku VARCHAR(100))
BEGIN
  INSERT INTO wp_postmeta (post_id, meta_key, meta_value) VALUES
    (p_post_id, '_thumbnail_id', p_thumb_id), (p_post_id, '_product_url', p_link),
    (p_post_id, '_regular_price', p_regular_price), (p_post_id, '_sale_price', p_sale_price),
    (p_post_id, '_price', IF(p_sale_price = '', p_regular_price, p_sale_price)), (p_post_id, '_sku', p_sku);
END //

-- Adds the image to the product's gallery, a comma-separated list of attachment ids.
CREATE PROCEDURE insertGallery(IN p_post_id BIGINT, IN p_image_id BIGINT)
BEGIN
  IF EXISTS (SELECT 1 FROM wp_postmeta WHERE post_id = p_post_id AND meta_key = '_product_image_gallery') THEN
    UPDATE wp_postmeta SET meta_value = CONCAT(meta_value, ',', p_image_id)
      WHERE post_id = p_post_id AND meta_key = '_product_image_gallery';
  ELSE
    INSERT INTO wp_postmeta (post_id, meta_key, meta_value) VALUES (p_post_id, '_product_image_gallery', p_image_id);
  END IF;
END //

DELIMITER ;
